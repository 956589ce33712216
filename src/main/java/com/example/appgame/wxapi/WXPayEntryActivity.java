package com.example.appgame.wxapi;

/**
 * Started by WeChat with WeChat's pay results: handled as WXEntryActivity handles the others.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
