/*
 * Carries one classTag string, fixed at construction and publicly readable.
 */
package com.pelravex.core.action;

public class GetRecentCalls {

  public final String classTag;

  public GetRecentCalls(String classTag){
    this.classTag = classTag;
  }

}
