/*
 * Carries an array of RecentCall entries, stored without copying, plus a classTag string.
 */
package com.pelravex.core.action;

import com.pelravex.core.RecentCall;

public class OnGetRecentCalls {
  public final RecentCall[] calls;
  public final String classTag;

  public OnGetRecentCalls(String classTag, RecentCall[] calls){
    this.classTag = classTag;
    this.calls = calls;
  }

}
