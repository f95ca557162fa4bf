// Stand-in for Google Mobile Ads' initialization status.
package p0;

public class b_2 {
}
