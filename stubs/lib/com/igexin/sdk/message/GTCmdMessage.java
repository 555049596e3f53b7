// Stand-in for com.igexin.sdk.message.GTCmdMessage (Getui push SDK): a command result, used as a type only.
package com.igexin.sdk.message;

import java.io.Serializable;

public class GTCmdMessage implements Serializable {
}
