package com.evraren.internal;

import com.evraren.api.Selvas;

/**
 * Hears the outcome of a profile image upload.
 */
public interface SelvasPickerListener extends Selvas.SelvasResponseListener {
}
