// Stand-in for the LINE SDK: the credential of a LINE login (no token server here).
package com.linecorp.linesdk;

public class LineCredential {
}
