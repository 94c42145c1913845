/*
 * When its owner is destroyed, unregisters itself from the state controller and cancels the link
 * crawler, if one was given, so no crawl keeps running.
 */
package com.obtenex.media.linkparser;

import com.obtenex.IStateController;
import com.obtenex.IStateObserver;

public class LinkParseController implements IStateObserver {
    private TextCrawler textCrawler;

    public LinkParseController(TextCrawler textCrawler)
    {
        this.textCrawler=textCrawler;
    }

    @Override
    public void onDestroy(IStateController iStateController) {
        iStateController.deleteObserver(this);
        if(textCrawler!=null)
        {
            textCrawler.cancel();
        }
    }


}
