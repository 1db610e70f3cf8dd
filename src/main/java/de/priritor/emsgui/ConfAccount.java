/*
 * Account tab of the configuration window, with one titled panel for username and password and one
 * for the language. The fields are bound to the config keys username, password and locale, and
 * updateConfig, refresh and validateInput pass through to them. In sesawe mode both credentials
 * appear as fixed labels and the fields are never created; every method that uses them checks
 * sesawe first. Before the language chooser is built, an old 'language' entry is moved to
 * 'locale', and a missing or empty locale falls back to en_US.
 */
package de.priritor.emsgui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class ConfAccount extends JPanel
    implements BringToFront
    {
    private static final boolean SESAWE_HIDE_CREDENTIALS = false;
    EMSGUI emsgui;
    Box box;
    JPanel authpanel;
    JPanel langpanel;
    Insets insets;

    ConfTextField ctf_un;
    ConfPasswordField ctf_pw;
    ConfLangChooser cc_lang;

    Wizard wizardwindow;

    InputValidator iv_text;
    InputValidator iv_pass;
    InputValidator iv_text2;
    ConfWindow parent;

    public ConfAccount(EMSGUI emsgui, ConfWindow parent)
	{
	this.emsgui=emsgui;
	this.parent=parent;

	setLayout(new BorderLayout());

	box = Box.createVerticalBox();
	add(box, BorderLayout.PAGE_START);

	iv_text = new InputValidator(emsgui,true,true,true,false,true);
	iv_pass = new InputValidator(emsgui,true,true,false,false,true);
	iv_text2 = new InputValidator(emsgui,true,true,true,false,false);

	insets = new Insets(3,3,3,3);

	authpanel = makeAuthPanel();
	box.add(authpanel);

	{
	GridBagLayout l_gbl = new GridBagLayout();
	langpanel = new JPanel( l_gbl );
	langpanel.setBorder(new TitledBorder(emsgui.xl.get("Language")));
	box.add(langpanel);
	JLabel l_lang = new JLabel( emsgui.xl.get("Language") );
	l_lang.setHorizontalAlignment(SwingConstants.TRAILING);
	langpanel.add( l_lang );

	l_gbl.setConstraints( l_lang,
	    new GridBagConstraints( 0,0, // x,y
	    1,1, // width, height
	    0.2d, 0.0d, // weight x, y
	    GridBagConstraints.LINE_END, // anchor
	    GridBagConstraints.HORIZONTAL, // fill
	    insets, 0,0 ));

	// A missing locale takes the old 'language' value, and that entry is then cleared. If both are
	// missing or empty, en_US is written so the chooser has a value to select.
	String s =emsgui.ems.config.getString("locale");
	if(s==null){
	    s =emsgui.ems.config.getString("language");
	    	if(s!=null){
		emsgui.ems.config.setString("locale",s);
		emsgui.ems.config.setParam("language",null);
		}
	}
	if((s==null)||("".equals(s)))
	   emsgui.ems.config.setString("locale","en_US");

	cc_lang = new ConfLangChooser(emsgui.ems.config, "locale", emsgui);
	langpanel.add( cc_lang);
	l_gbl.setConstraints( cc_lang,
	    new GridBagConstraints( 1,0, // x,y
	    1,1, // width, height
	    0.2d, 0.0d, // weight x, y
	    GridBagConstraints.LINE_START, // anchor
	    GridBagConstraints.NONE, // fill
	    insets, 0,0 ));

	JLabel spacer1 = new JLabel( "" );
	langpanel.add( spacer1);
	l_gbl.setConstraints( spacer1,
	    new GridBagConstraints( 2,0, // x,y
	    1,1, // width, height
	    0.2d, 0.0d, // weight x, y
	    GridBagConstraints.LINE_START, // anchor
	    GridBagConstraints.HORIZONTAL, // fill
	    insets, 0,0 ));
	}
	}

    /**
     * Assigns authpanel itself and also returns it. Labels go in column 0 and values in column 1,
     * with username in row 0 and password in row 1.
     */
    private JPanel makeAuthPanel()
	{
	Component c_ctf_pw;
	Component c_ctf_un;
	// Authentication Panel
	GridBagLayout gbl2 = new GridBagLayout();
	authpanel = new JPanel(gbl2);
	authpanel.setBorder(new TitledBorder(emsgui.xl.get("AccountDetails")));

	// Username
	JLabel l_un = new JLabel(emsgui.xl.get("Username"));
	l_un.setHorizontalAlignment(SwingConstants.TRAILING);
	authpanel.add(l_un);
	gbl2.setConstraints(l_un,
	    new GridBagConstraints(0,0, // x,y
	    1,1, // width, height
	    0.0d, 0.0d, // weight x, y
	    GridBagConstraints.LINE_END, // anchor
	    GridBagConstraints.NONE, // fill
	    insets, 0,0 ));

	// In sesawe mode ctf_un and ctf_pw stay null.
	if(emsgui.ems.sesawe)
	    {
	    c_ctf_un=new JLabel("sesawe");
	    }
	else
	    {
	    ctf_un = new ConfTextField(emsgui.ems.config,"username",20, iv_text);
	    c_ctf_un=ctf_un;
	    }
	authpanel.add( c_ctf_un);
	gbl2.setConstraints(c_ctf_un, new GridBagConstraints(1,0,1,1,.0,.0,GridBagConstraints.LINE_START,GridBagConstraints.NONE,insets,0,0));

	// Password
	JLabel l_pw = new JLabel(emsgui.xl.get("Password"));
	l_pw.setHorizontalAlignment(SwingConstants.TRAILING);
	authpanel.add(l_pw);
	gbl2.setConstraints(l_pw,
	    new GridBagConstraints(0,1, // x,y
	    1,1, // width, height
	    0.0d, 0.0d, // weight x, y
	    GridBagConstraints.LINE_END, // anchor
	    GridBagConstraints.NONE, // fill
	    insets, 0,0 ));

	if(emsgui.ems.sesawe)
	    {
	    c_ctf_pw=new JLabel("sesawe");
	    }
	else
	    {
	    ctf_pw = new ConfPasswordField(emsgui.ems.config,"password",20, iv_pass);
	    c_ctf_pw=ctf_pw;
	    }

	authpanel.add(c_ctf_pw);
	gbl2.setConstraints(c_ctf_pw, new GridBagConstraints(1,1,1,1,.0,.0,GridBagConstraints.LINE_START,GridBagConstraints.NONE,insets,0,0));

	return authpanel;
	}

    /**
     * Uses |= rather than || so every field writes its value, even after an earlier one reports a
     * change.
     */
    public  boolean updateConfig()
	{
	boolean changed=false;

	if(!emsgui.ems.sesawe)
	    {
	    changed |= ctf_un.updateConfig();
	    changed |= ctf_pw.updateConfig();
	    }
	changed |= cc_lang.updateConfig();

	return changed;
	}


    public void refresh()
	{
	if(!emsgui.ems.sesawe)
	    {
	    ctf_un.refresh();
	    ctf_pw.refresh();
	    }
	cc_lang.refresh();
	}

    /**
     * Returns false in sesawe mode. Otherwise it returns true when either check returns true; the
     * password is checked only if the username check returns false.
     */
    public boolean validateInput()
	{
	return !emsgui.ems.sesawe &&
	    (ctf_un.validateInput( emsgui.xl.get("Username")) ||
		ctf_pw.validateInput( emsgui.xl.get("Password")));
	}

    /**
     * Selects this tab in the owning ConfWindow.
     */
    public void bringToFront()
	{
	parent.setSelectedPane(this);
	}

    } // Account
