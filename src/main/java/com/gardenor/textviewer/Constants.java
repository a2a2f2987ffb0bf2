/*
 * Final class with no members; it holds no constants.
 */
package com.gardenor.textviewer;

public final class Constants {
}
