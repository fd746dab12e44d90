/*
 * Holds one integer constant named for in-screen ad insertion, used as an opaque code.
 */
package com.evmetec.sprunki3.gh.core.constants

object AdProto {

    const val AD_INSERT_IN_SCREEN = 0x20FF0000

}
