/*
 * Base class for registration steps: each one must decide whether pressing Next may advance.
 */
package com.zennetec.registrationform;

import android.support.v4.app.Fragment;

public abstract class stepperFragment extends Fragment{

    public abstract boolean onNextButtonHandler();

}
