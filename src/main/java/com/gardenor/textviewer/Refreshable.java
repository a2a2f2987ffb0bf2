/*
 * Single-method callback; each implementer defines what refresh reloads.
 */
package com.gardenor.textviewer;

public interface Refreshable
{

  void refresh();
  
}
