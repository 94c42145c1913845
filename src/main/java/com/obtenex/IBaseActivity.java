/*
 * Contract for showing and dismissing a progress dialog, implemented by BaseActivity.
 */
package com.obtenex;

public interface IBaseActivity {

    void showProgressDialog(String message);

    void dismissProgressDialog();

}
