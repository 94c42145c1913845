/*
 * Holds one drawable resource id that RecentCallTypeAdapter loads as a call-type icon.
 */
package com.obtenex.call.recent;

public class CallTypeCell {

    private int image;

    public CallTypeCell(int image){
        this.image = image;
    }

    public int getImage(){ return image;}
}
