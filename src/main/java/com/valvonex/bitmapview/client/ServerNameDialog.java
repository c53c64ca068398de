/*
 * Dialog asking for an image server name, offered in an editable combo filled from HostStore's
 * stored hosts. OK, or Enter in the editor, accepts only non-empty text, stores it in serverName
 * and adds it to the host list. Cancel sets accepted to false, and callers read getServerName and
 * accepted after the dialog is disposed.
 */
package com.valvonex.bitmapview.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class ServerNameDialog extends JDialog
{
    JPanel serverFieldPanel = new JPanel();
    JPanel buttonPanel = new JPanel();
    JButton okButton = new JButton();
    JButton cancelButton = new JButton();
    String serverName = new String();
    /**
     * Starts true, so closing the window without pressing either button leaves it true; within
     * this class, only onCancel sets it false.
     */
    public boolean accepted = true;
    JLabel serverLabel = new JLabel();
    JComboBox serverCombo = new JComboBox();
    HostStore serverList = new HostStore();
    JPanel userPanel = new JPanel();
    JLabel userValueLabel = new JLabel();
    JLabel userCaption = new JLabel();

    BorderLayout borderLayout = new BorderLayout();
    BorderLayout borderLayout1 = new BorderLayout();
    
    private ServerNameDialog(Frame frame, String title, boolean modal) throws Exception
    {
        super(frame, title,  modal);
         
        buildUi();
        
        setSize(getPreferredSize());

        Dimension d = (Toolkit.getDefaultToolkit()).getScreenSize();
        // Centres the dialog on the screen: a 1920-wide screen and a 400-wide dialog give x =
        // (1920 - 400) / 2 = 760.
        setLocation((int)(d.width - getSize().width)/2, (int)(d.height - getSize().height)/2);   

        serverCombo.getEditor().getEditorComponent().addFocusListener(
            new ServerFieldFocusListener(this));
    }
    
     public ServerNameDialog() throws Exception  
    {
        this(null, "", false);
    }
    
    public final String getServerName()
    {
        return serverName;
    }
    
    private void setServerName(String serverName){
        this.serverName = serverName;
    }
    
    /**
     * Wraps a host name in an object whose toString returns that name; both the combo's display
     * and the getItem().toString() calls in onOk rely on this.
     */
    private Object createServerItem(final String name)
    {
       return new Object(){
            public final String toString(){
                return name;
            }};
    }

    public ServerNameDialog(Frame parent, boolean modal, String name) throws Exception
    {
        this(parent, "Server name", modal); 
        // The given name is kept only when HostStore has no hosts; otherwise the first stored host
        // replaces it.
        serverName = name;
        Vector v = serverList.getHosts();
        if(v.size()>0)
            serverName = v.get(0).toString();
        Enumeration en = v.elements(); 
      
        while(en.hasMoreElements())
        {
            String s = en.nextElement().toString();
            serverCombo.addItem(createServerItem(s));
        }    
    }
  
    private void buildUi() throws Exception
    {   
        okButton.setText("OK");
        okButton.addActionListener(new ActionListener(){
            public final void actionPerformed(ActionEvent e){
                onOk();
            }
        }); 
        
        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener(){
            public final void actionPerformed(ActionEvent e){
                onCancel();
            }
        });
        
        serverLabel.setText("Image Server: ");
        serverCombo.setEditable(true);
    
        serverCombo.getEditor().getEditorComponent().addKeyListener(new KeyListener(){
           public final void keyPressed(KeyEvent e){
        	// Enter goes through okButton, so it runs the same non-empty check as a mouse click.
        	if(e.getKeyCode()==KeyEvent.VK_ENTER)
        	    okButton.doClick();
           }
           public final void keyReleased(KeyEvent e){}
           public final void keyTyped(KeyEvent e){}
           });

       serverCombo.setPreferredSize(new Dimension(150, 22));
       serverFieldPanel.setMinimumSize(new Dimension(350, 70));
       serverFieldPanel.setPreferredSize(new Dimension(350, 70));
     
       userCaption.setText("User: ");
       userValueLabel.setText(HostStore.getUserName());
       userPanel.setLayout(borderLayout);
    
       serverFieldPanel.add(serverLabel, null);
       serverFieldPanel.add(serverCombo, null);     
       serverFieldPanel.add(userPanel,null);
     
       userPanel.add(userCaption, BorderLayout.WEST);
       userPanel.add(userValueLabel, BorderLayout.CENTER);
       okButton.setDefaultCapable(true);
      
       okButton.enableInputMethods(true);
       getContentPane().add(serverFieldPanel);
       buttonPanel.add(okButton, null);
       buttonPanel.add(cancelButton, null);

       getContentPane().add( buttonPanel, BorderLayout.SOUTH);     

       getRootPane().setDefaultButton(okButton);
    }
 
    final void onOk()
    {
        // Empty text leaves the dialog open, with accepted and serverName unchanged.
        if(serverCombo.getEditor().getItem().toString().length()>0)
        {
            serverName = serverCombo.getEditor().getItem().toString();
            serverList.addHost(serverName);
            accepted = true;
            dispose();
        }
    }

    final void onCancel()
    { 
        // Sets accepted before disposing, so a caller that checks it after dispose sees false.
        accepted = false;
        dispose();
    }  
  
 
}
