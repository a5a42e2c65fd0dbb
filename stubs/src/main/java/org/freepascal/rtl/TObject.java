// Stand-in for the Free Pascal RTL base object: only the type is used (the "sender" of event callbacks).
package org.freepascal.rtl;

public class TObject {
}
