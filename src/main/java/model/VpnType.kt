/*
 * The kinds of VPN that a connect task or engine names.
 */
package model

enum class VpnType { STANDARD, STEALTH }
