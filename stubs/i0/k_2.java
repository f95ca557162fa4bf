// Stand-in for Google Mobile Ads' error of an ad that failed to load.
package i0;

public class k_2 {
}
