package com.miberen.mapapp

import java.math.BigInteger

/** An RSA key with its CRT parts: modulus, public and private exponent, primes p and q, dP, dQ and qInv. */
class CipherParams(
    val modulus: BigInteger,
    val publicExponent: BigInteger,
    val privateExponent: BigInteger,
    val p: BigInteger,
    val q: BigInteger,
    val dP: BigInteger,
    val dQ: BigInteger,
    val qInv: BigInteger
)

/**
 * Raw RSA on blocks: encrypting raises a block to the public exponent, decrypting uses the private key
 * through the Chinese remainder theorem.
 */
class CipherEngine {

    private var key: CipherParams? = null
    private var forEncryption = false

    fun init(forEncryption: Boolean, params: CipherParams) {
        this.forEncryption = forEncryption
        key = params
    }

    fun process(input: ByteArray, offset: Int, length: Int): ByteArray {
        val k = key ?: throw IllegalStateException("CipherEngine not initialised")
        val block = BigInteger(1, input.copyOfRange(offset, offset + length))
        require(block < k.modulus) { "Block too large for the key" }
        val result = if (forEncryption) {
            block.modPow(k.publicExponent, k.modulus)
        } else {
            val mP = block.remainder(k.p).modPow(k.dP, k.p)
            val mQ = block.remainder(k.q).modPow(k.dQ, k.q)
            mP.subtract(mQ).multiply(k.qInv).mod(k.p).multiply(k.q).add(mQ)
        }
        val bytes = result.toByteArray()
        return if (bytes.size > 1 && bytes[0] == 0.toByte()) bytes.copyOfRange(1, bytes.size) else bytes
    }
}
