/*
 * Gives SendAcceptMessageService the accept-offer endpoint path for its shared request flow.
 */
package com.dorrenia.wishlocal.api.service.standalone;

public class SendAcceptOfferMessageService extends SendAcceptMessageService {
    @Override
    public String getUrlPath() {
        return "local/message/send/accept-offer";
    }
}
