package de.priritor.emsc;

/**
 * Implemented by components that wait for a voucher in a reply.
 */
public interface VoucherMgr {
    // method to receive the reply voucher
    void receive_reply(String voucher);
}
