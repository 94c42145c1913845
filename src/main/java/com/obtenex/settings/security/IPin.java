package com.obtenex.settings.security;

/**
 * PIN storage and checks supplied by the host activity. The min and max sizes bound the length
 * that PinAdapter.isPINValid accepts, inclusive at both ends.
 */
public interface IPin {
    /**
     * check if an application pin is set
     *
     * @return true if pin is set
     */
    boolean isApplicationPinSet();

    /**
     * get current pin tries count
     *
     * @return value of current {@link #getPinTriesCount} tries
     */
    int getPinTriesCount();

    /**
     * get application pin minimum size
     *
     * @return value for minimum size
     */
    int getApplicationPinMinSize();

    /**
     * get applicaiton pin maximum size
     *
     * @return value of maximum pin size
     */
    int getApplicationPinMaxSize();

    /**
     * verify pin
     *
     * @param pin pin
     * @return true if pin match, else false
     */
    boolean verifyApplicationPin(String pin);

    /**
     * set application pin
     *
     * @param pin pin
     */
    void setApplicationPin(String pin);

    /**
     * clear application pin
     */
    void clearApplicationPin();
}
