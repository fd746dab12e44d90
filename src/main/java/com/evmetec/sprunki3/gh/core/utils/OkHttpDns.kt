package com.evmetec.sprunki3.gh.core.utils

import android.util.Log
import java.net.InetAddress
import okhttp3.Dns

class OkHttpDns: Dns {

    // Fixed addresses for known hosts; other hosts go through the system resolver
    private val dns = mapOf(
        "games-sdk.yandex.ru" to listOf(
            "87.250.251.224",
        ),
        "yandex.ru" to listOf(
            "77.88.55.80",
            "5.255.255.60",
            "77.88.55.77",
            "5.255.255.5",
        ),
        "yastatic.net" to listOf(
            "178.154.131.216",
            "178.154.131.215",
            "178.154.131.217",
        ),
        "mc.yandex.ru" to listOf(
            "87.250.251.119",
            "93.158.134.119",
            "87.250.250.119",
            "77.88.21.119",
        ),
        "avatars.mds.yandex.net" to listOf(
            "87.250.247.181",
            "87.250.247.183",
            "87.250.247.184",
            "87.250.247.182",
        ),
        "static-mon.yandex.net" to listOf(
            "87.250.251.92",
        ),
        "an.yandex.ru" to listOf(
            "77.88.21.90",
            "213.180.193.90",
            "87.250.250.90",
            "213.180.204.90",
            "93.158.134.90",
        ),
    )

    override fun lookup(hostname: String): List<InetAddress> {
        // Looks up the hostname exactly and case-sensitively, with no suffix or wildcard matching.
        val ips = dns[hostname]
        if (ips != null) {
            Log.d("OkHttpDns", "find host: $hostname with ips:$ips")
            val inetAddressList = mutableListOf<InetAddress>()
            ips.forEach {
                // InetAddress.getAllByName on an IP literal only parses it, with no network
                // lookup. The listed order is kept, so OkHttp tries the first address first.
                inetAddressList.addAll(listOf(*InetAddress.getAllByName(it)))
            }
            return inetAddressList
        }
        return Dns.SYSTEM.lookup(hostname)
    }
}
