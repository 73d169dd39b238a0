/*
 * Stand-in for the ad-kit SDK (an ad service that can't be had here), written from the calls that
 * SnapchatAdsModule makes: the event types, each with its int code.
 */
package pl;

public enum b_2 {
    UNKNOWN_EVENT(0),
    PURCHASE(1),
    SIGN_UP(2);

    private final int code;

    b_2(int code) {
        this.code = code;
    }

    public int f() {
        return code;
    }
}
