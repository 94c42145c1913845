/*
 * Main activity: after the base setup it inflates the main layout, then looks up the NavController
 * of the nav host fragment, which needs that layout in place.
 */
package com.obtenex.screens;

import android.os.Bundle;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.obtenex.R;

public class MainActivity extends BaseActivityImpl
{

  NavController navController;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    navController = Navigation.findNavController(this, R.id.nav_host_fragment);
  }

}
