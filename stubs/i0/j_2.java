// Stand-in for Google Mobile Ads' full-screen callback: e() when the ad shows, b() when it is
// dismissed, c() when it fails to show.
package i0;

public abstract class j_2 {

    public void b() {
    }

    public void c(a_2 adError) {
    }

    public void e() {
    }
}
