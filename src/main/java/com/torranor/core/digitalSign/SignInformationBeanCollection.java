/*
 * Keeps sign-information entries in the order they are added; item reads them by zero-based index,
 * from 0 to count() minus one.
 */
package com.torranor.core.digitalSign;

import java.util.ArrayList;
import java.util.List;

public class SignInformationBeanCollection {
    private List<SignInformationBean> signs;

    public SignInformationBeanCollection() {
        signs = new ArrayList<>();
    }
    public void add(SignInformationBean signInformationBean) {
        signs.add(signInformationBean);
    }
    public int count() { return signs.size(); }
    public SignInformationBean item(int item) {
        return signs.get(item);
    }
}
