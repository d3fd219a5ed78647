package unnamed

/** Posted when the user picks a server; main then connects to it. */
class VpnConnectedEvent
