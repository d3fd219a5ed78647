/*
 * A server endpoint: the host and port to connect to.
 */
package com.rentenix.vpncore.bean

class Connection(val host: String, val port: Int)
