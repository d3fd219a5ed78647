/*
 * Pairs a VPN type with the connections to try for it.
 */
package com.rentenix.vpncore.bean

import model.VpnType

class ConnectTask(val type: VpnType, val connects: List<Connection>)
