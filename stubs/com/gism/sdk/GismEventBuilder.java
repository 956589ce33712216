// Stand-in for the UC Gism ad/analytics SDK's event builder (not served by Maven Central): the events go nowhere.
package com.gism.sdk;

public class GismEventBuilder {

    public static GismEventBuilder onPayEvent() {
        return new GismEventBuilder();
    }

    public static GismEventBuilder onRegisterEvent() {
        return new GismEventBuilder();
    }

    public GismEventBuilder isPaySuccess(boolean paySuccess) {
        return this;
    }

    public GismEventBuilder payAmount(int payAmount) {
        return this;
    }

    public GismEventBuilder isRegisterSuccess(boolean registerSuccess) {
        return this;
    }

    public GismEventBuilder registerType(String registerType) {
        return this;
    }

    public Event build() {
        return new Event();
    }

    public static class Event {
    }
}
