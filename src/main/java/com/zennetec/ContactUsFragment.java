package com.zennetec;

/**
 * Shows the server's contact page as AboutUsFragment shows its about page.
 */
public class ContactUsFragment extends AboutUsFragment {

    public ContactUsFragment() {
        pageUrlResId = R.string.contactUsURL;
    }
}
