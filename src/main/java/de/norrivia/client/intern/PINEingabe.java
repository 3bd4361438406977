/*
 * Shows a small dialog that asks for a PIN and keeps the typed characters for the caller to read.
 * The constructor builds the widgets, sizes and centres the dialog, then makes it visible. With
 * modal true, that call blocks until Enter in the field or the OK button hides the dialog, so
 * getPW can be read right after construction. Both paths copy the field's content into m_PW before
 * hiding.
 */
package de.norrivia.client.intern;

import de.norrivia.client.NorriviaCOALA;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * dient der Eingabe der PIN
 */
public class PINEingabe extends JDialog {
	
	private static final long serialVersionUID = 1L;
	JPanel panel1 = new JPanel();
  	JPasswordField jfldPW = new JPasswordField(10);
  	JLabel jlblUeberschrift = new JLabel();
  	/**
  	 * Null until the user confirms with Enter or OK; getPW returns this array itself.
  	 */
  	char[] m_PW;
  	JButton jButton1 = new JButton();

  public PINEingabe(Frame frame, String title, boolean modal) {
    super(frame, title, modal);
    try  {
      	jbInit();
      	pack();
    	// put the dialog in the center of the screen
    	Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
    	// Centres the dialog on screen: a 1920x1080 screen and a 300x100 dialog give the location
    	// (810, 490).
    	setLocation(((scr.width/2) - (getWidth()/2)), ((scr.height/2) - (getHeight()/2)));
      	setVisible(true);
    }
    catch(Exception ex) {
    	// Any failure while building or showing is swallowed and printed only with the debug flag,
    	// and m_PW then stays null.
    	if ( NorriviaCOALA.m_DEBUG_ON )
    		ex.printStackTrace();
    }
  }

  public PINEingabe() {
    // Non-modal with no owner, so setVisible returns at once and getPW stays null until the user
    // confirms.
    this(null, "", false);
  }

  public char[] getPW( ) {
    return m_PW;
  }
  void jbInit() throws Exception {
    panel1.setLayout(new FlowLayout());
    panel1.setBackground(Color.lightGray);
    panel1.setForeground(new Color(67, 122, 83));
    panel1.setMaximumSize(new Dimension(315, 149));
    jfldPW.setEchoChar('#');
    jfldPW.addActionListener(new ActionListener() {
			
		public void actionPerformed(ActionEvent e) {
        	JPasswordField input = (JPasswordField) e.getSource( );
          	char[] password = input.getPassword( );
          	m_PW = password;
          	setVisible(false);
          	
        }
      });

    jlblUeberschrift.setBackground(Color.lightGray);
    jlblUeberschrift.setFont(new Font("Dialog", Font.BOLD, 12));
    jlblUeberschrift.setForeground(new Color(67, 122, 83));
    jlblUeberschrift.setText("Bitte PIN eingeben:");
    jButton1.setText("OK");
    jButton1.addActionListener(new ActionListener() {
    		
		public void actionPerformed(ActionEvent e) {
          jButton1_actionPerformed(e);
        }
      });

    getContentPane().add(panel1);
    panel1.add(jfldPW);
    panel1.add(jlblUeberschrift);
    panel1.add(jButton1);
    
    this.toFront();
  }
  void jButton1_actionPerformed(ActionEvent e) {
    char[] password = jfldPW.getPassword( );
    m_PW = password;
    setVisible(false);
  }

}
