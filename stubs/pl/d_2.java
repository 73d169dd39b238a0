/*
 * Stand-in for the ad-kit SDK (an ad service that can't be had here), written from the calls that
 * SnapchatAdsModule makes: an event of one type.
 */
package pl;

public final class d_2 {
    private final b_2 type;

    public d_2(b_2 type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type.name();
    }
}
