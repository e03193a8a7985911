/*
 * An item-click listener that keeps a reference to its TestSettingsFragment; its onItemClick body
 * is empty, so clicks do nothing.
 */
package com.elvifen.library.placeholder;

import android.view.View;
import android.widget.AdapterView;

class TestSettingsItemClickListener
  implements AdapterView.OnItemClickListener
{
  final TestSettingsFragment fragment;

  TestSettingsItemClickListener(TestSettingsFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
  {
  }
}
