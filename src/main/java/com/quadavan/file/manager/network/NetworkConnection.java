/*
 * Plain mutable holder for one FTP login and the directory to share.
 */
package com.quadavan.file.manager.network;

public class NetworkConnection {

    public boolean isAnonymousLogin;
    public String username;
    public String password;
    public String path;
}
