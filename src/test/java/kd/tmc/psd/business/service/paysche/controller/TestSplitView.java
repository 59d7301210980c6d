package kd.tmc.psd.business.service.paysche.controller;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.psd.business.service.paysche.IPayScheProcessorView;
import kd.tmc.psd.business.service.paysche.data.sum.PayScheSplitSumData;

/** The processing page as the split handler sees it: its page id and the messages it shows. */
class TestSplitView implements IPayScheProcessorView<PayScheSplitSumData> {

    final List<String> messages = new ArrayList<>();

    @Override
    public String getPageId() {
        return "page-1";
    }

    @Override
    public void showErrorMessage(List<String> errMsgList) {
        messages.addAll(errMsgList);
    }
}
