package com.brilario.data

import android.os.Parcel
import android.os.Parcelable

/**
 * The payer found by a palm scan, handed from PalmScanActivity to PaymentActivity.
 * With [txBroadcast] the server has already signed and sent the payment ([txId], [txHash]).
 */
data class AuthResult(
    val userId: String,
    val userName: String,
    val walletAddress: String,
    val publicKeyHex: String,
    val mnemonic: String?,
    val palmToken: String?,
    val txId: String? = null,
    val txHash: String? = null,
    val txBroadcast: Boolean = false
) : Parcelable {

    /** The payment was signed and sent by the server. */
    val serverSigned: Boolean get() = txBroadcast

    private constructor(parcel: Parcel) : this(
        userId = parcel.readString()!!,
        userName = parcel.readString()!!,
        walletAddress = parcel.readString()!!,
        publicKeyHex = parcel.readString()!!,
        mnemonic = parcel.readString(),
        palmToken = parcel.readString(),
        txId = parcel.readString(),
        txHash = parcel.readString(),
        txBroadcast = parcel.readInt() != 0
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(userId)
        dest.writeString(userName)
        dest.writeString(walletAddress)
        dest.writeString(publicKeyHex)
        dest.writeString(mnemonic)
        dest.writeString(palmToken)
        dest.writeString(txId)
        dest.writeString(txHash)
        dest.writeInt(if (txBroadcast) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<AuthResult> {
        override fun createFromParcel(parcel: Parcel): AuthResult = AuthResult(parcel)
        override fun newArray(size: Int): Array<AuthResult?> = arrayOfNulls(size)
    }
}
