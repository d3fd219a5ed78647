// Stand-in for the native-code protector's loader (np.dcc.protect); nothing is protected here.
package np.dcc.protect

object EntryPoint {
    @JvmStatic
    fun stub(i: Int) {}
}
