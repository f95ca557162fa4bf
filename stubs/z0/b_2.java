// Stand-in for Google Mobile Ads' reward item.
package z0;

public class b_2 {
}
