package vn.valbetia.shopadmin.app_interface

/**
 * The shop app's print callbacks; AppPrintManager forwards each OnPrintListener call to it.
 */
interface KotlinOnPrintListener {
    fun onPrintSuccess()
    fun onPrintFailed()
    fun onNoConnectPrinter()
}
