// Stand-in for PickImage's IPickResult: what receives the picked picture (see PickImageDialog).
package com.vansuita.pickimage.listeners;

import com.vansuita.pickimage.bean.PickResult;

public interface IPickResult {
    void onPickResult(PickResult result);
}
