/*
 * Declares an empty package-private class with no members.
 */
package com.draviza.yakuza.base;

class BBG_Con {
}
