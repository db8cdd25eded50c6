// Stand-in for the smart-POS service client's electronic-cash balance of a card (tag 9F79).
package com.cylalix.smartpos.service;

public class Balance {

    private final byte[] balance;

    public Balance(byte[] balance) {
        this.balance = balance;
    }
}
