/*
 * Helpers shared by the adjust actions: one shows an optional warning dialog and reports whether
 * to go on, and two pick exactly one display chain from a list, by local key or by output type.
 * When no chain or several chains match, the lookup helpers show an error dialog and return null,
 * and callers treat null as a signal to stop.
 */
package com.daldeno.ecmlink.control.ecmlink;

import com.daldeno.ecmlink.device.data.DisplayChain;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.OptionalMessageDialog;
import com.daldeno.ecmlink.view.ecmlink.ECMLinkResources;

import java.util.List;

class AdjustActionsUtils {

    static final int MIN_REQ_CONSTANT_FT_MICROS = 1000000;

    /**
     * Returns true without showing anything when isShowingMsg reports the message is turned off.
     * Otherwise it opens the dialog on the dispatch thread and returns false only when the user
     * cancels it.
     */
    static boolean showMessageAndContinue(String msgId) {
        if (OptionalMessageDialog.isShowingMsg(msgId)) {
            OptionalMessageDialog dlg = new OptionalMessageDialog(
                    MainModel.getDefaultParentFrame(),
                    msgId,
                    ECMLinkResources.getResourceBundle());
            dlg.setDoCancel(true);
            dlg.setOkText("Continue");

            DialogUtil.safeDispatchThreadCall(dlg, "open");
            if (dlg.hasBeenCanceled()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Succeeds only when exactly one chain matches. Duplicates are never settled by taking the
     * first match: they produce their own error, and null is returned just as when nothing
     * matches.
     */
    static DisplayChain findChainByLocalKeyOrShowError(List displayChains, String targetKey, String errorMsg) {
        List list = DisplayChain.findChainsByLocalKey(displayChains, targetKey);
        if (list.size() == 1) {
            return (DisplayChain) list.get(0);

        } else if (list.size() > 1) {
            MainModel.showErrorMessage("Found multiple instances of '" + targetKey + "'",
                                       "Data lookup error");

        } else {
            MainModel.showErrorMessage("Unable to find required data elements.  To use this function, the datalog must include:\n" +
                                       errorMsg,
                                       "Data lookup error");
        }
        return null;
    }

    /**
     * Follows the same rules as the local-key lookup, matching on output type instead. Here
     * errorMsg is indented by four spaces in the message.
     */
    static DisplayChain findChainByOutputTypeOrShowError(List displayChains, String targetType, String errorMsg) {
        List list = DisplayChain.findChainsByOutputType(displayChains, targetType);
        if (list.size() == 1) {
            return (DisplayChain) list.get(0);

        } else if (list.size() > 1) {
            MainModel.showErrorMessage("Found multiple instances of '" + targetType + "'",
                                       "Data lookup error");

        } else {
            MainModel.showErrorMessage("Unable to find required data elements.  To use this function, the datalog must include:\n    " +
                                       errorMsg,
                                       "Data lookup error");
        }
        return null;
    }
}
