/*
 * App HTTP client type; all of its behavior comes unchanged from BaseHttpClient.
 */
package com.belretro.yjxchuan.net;

import com.belretro.androidcore.net.BaseHttpClient;

public class HttpClient extends BaseHttpClient{
}
