/*
 * Screens that can be told to reveal their hidden view.
 */
package kr.co.sysavan.pinkfongid.membership.ui

interface HiddenViewAccessible {
    fun showHiddenView()
}
