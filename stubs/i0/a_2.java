// Stand-in for Google Mobile Ads' error of an ad that failed to show.
package i0;

public class a_2 {
}
