/*
 * Pairs a ResultPay with an optional UserCard for serialization under the keys "result" and
 * "userCard"; the one-argument constructor leaves userCard null.
 */
package com.galvevik.sdk.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResultPayWrapper {
    @Expose
    @SerializedName("result")
    ResultPay result;

    @Expose
    @SerializedName("userCard")
    UserCard userCard;

    public ResultPayWrapper(UserCard userCard, ResultPay pay) {
        this.userCard = userCard;
        this.result = pay;
    }

    public ResultPayWrapper(ResultPay pay) {
        this.result = pay;
    }

    public UserCard getUserCard() {
        return userCard;
    }

    public ResultPay getResult() {
        return result;
    }
}
