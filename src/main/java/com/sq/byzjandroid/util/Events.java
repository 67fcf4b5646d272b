/*
 * Plain payload classes with public mutable fields and no behaviour. Instances carry requests and
 * results between components as objects. WXPayEntryActivity posts WechatPayFinishEvent on the
 * default EventBus when a pay response arrives.
 */
package com.sq.byzjandroid.util;

import org.json.JSONObject;

public class Events {
    public static class StartLocationEvent {}
    public static class LocationSuccessEvent {
        public String district;
        public String city;
        public String street;
    }

    public static class LocationFailureEvent {
        public String message;
    }

    public static class StartAlipayEvent {
        public String info;
    }

    public static class AlipayFinishEvent {}

    public static class StartWechatPayEvent {
        /**
         * Holds a parsed JSONObject, where StartAlipayEvent carries a plain string.
         */
        public JSONObject info;
    }

    public static class WechatPayFinishEvent {}

    public static class StartShareEvent {
        public int type;
        public String title;
        public String desc;
        public String url;
        public String image;
    }

    public static class PushEvent {
        public String type;
        public String orderId;
    }

    public static class UploadImageEvent {}
    public static class UploadImageCompleteEvent {
        /**
         * Boxed Boolean, so it may be null when unset, and unboxing it then throws.
         */
        public Boolean success;
        public String info;
    }
}
