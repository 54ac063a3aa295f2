/*
 * Empty ViewModel for the image screen, holding no state or logic.
 */
package br.com.lorsalix.watermark.ui.image;

import androidx.lifecycle.ViewModel;

public class ImageViewModel extends ViewModel {
}
