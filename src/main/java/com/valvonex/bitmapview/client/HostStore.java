/*
 * Keeps an ordered list of host names, lower-cased and without duplicates, saved in hosts.dat in
 * the working directory. getHosts reads the file when the list is empty and falls back to the
 * local host name or "server". addHost moves a host to the front and rewrites the file only if the
 * list changed.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Vector;

public final class HostStore {

  public static boolean debugMode = false;

  private Vector hosts = new Vector(1, 1);

  /**
   * Set whenever insertHost changes the list and cleared after the file is read or written, so
   * addHost skips writing when nothing changed.
   */
  private boolean dirty = false;

  public static String getUserName() {
    String un = System.getProperty("user.name");
    return un.toLowerCase();
  }

  private void insertHost(String addHost, boolean first) {
    addHost = addHost.toLowerCase();
    int i = this.hosts.indexOf(addHost);
    // A host already at the front leaves the list and dirty untouched. A host further down is
    // moved: adding "b" first to [a, b, c] gives [b, a, c].
    if (i == 0) {
      return;
    } else if (i > 0) {
      this.hosts.remove(i);
    }
    if (first) {
      this.hosts.insertElementAt(addHost, 0);
    } else {
      this.hosts.addElement(addHost);
    }
    this.dirty = true;
  }

  public final Vector getHosts() {
    if (this.hosts.size() == 0) {
      try {
        String line;
        BufferedReader f = new BufferedReader(new FileReader("hosts.dat"));
        while (null != (line = f.readLine())) {
          this.insertHost(line, false);
        }
        f.close();
        // Loading goes through insertHost, which sets dirty, so the flag is reset here.
        this.dirty = false;
      } catch (java.io.IOException er) {
        if (Log.debug)
          System.out.println(er + "readSystemSettings: file not found");
      }
    }
    if (this.hosts.size() == 0) {
      try {
        this.insertHost(java.net.InetAddress.getLocalHost().getHostName(), false);
      } catch (java.net.UnknownHostException er) {
        this.insertHost("server", false);
      }
    }
    return this.hosts;
  }

  public final void addHost(String newHost) {
    this.insertHost(newHost, true);
    if (!this.dirty)
      return;

    try {
      String line;
      BufferedWriter f = new BufferedWriter(new FileWriter("hosts.dat"));
      for (int i = 0; i < this.hosts.size(); i++) {
        line = (String) this.hosts.elementAt(i);
        f.write(line + "\n");
      }
      f.close();
      this.dirty = false;
    } catch (java.io.IOException er) {
      if (Log.debug)
        System.out.println("writeSystemSettings: failed to write to file");
    }
  }
}
