/*
 * Maps a 0-254 brightness to a percentage and back, flooring each way: 127 gives 50, while 1%
 * gives 2, which maps back to 0%.
 */
package com.philips.lighting.easyairble.communication.bluetooth.utils;

public class LightControlConverter {
  public static int brightnessToPercentageConverter(int brightness) {
    return (int) Math.floor(brightness * 100/ 254.0);
  }

  public static int percentageToBrightnessConverter(int percentage) {
    return (int) Math.floor(percentage / 100.0 * 254);
  }
}
