/*
 * Panel for one link direction (uplink or downlink) that shows measured bandwidth and lets the
 * user pick a desired limit. setCurrentBandwidth smooths incoming byte rates, converts them to
 * bits and passes them to the label, the progress bar and the monitor. Slider moves go through
 * updateShouldValue, which clamps to the profile's limit, stores the value and reschedules the
 * TimeOuter. When the timer fires, timeout sends the value to the EMS if connected and saves it in
 * the config. The slider and the bar work in logarithmic units produced by realToShown and
 * shownToReal, bounded by minimum and maximum.
 */
package de.priritor.emsgui;

import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.ems.Connection;
import de.priritor.ems.Profile;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BandwidthPanel
    extends JPanel
    implements TimeOutable
    {
    /**
     * Number of samples in the weighted moving average in setCurrentBandwidth.
     */
    static final int BW_SLIDING_AVERAGE=4;
    /**
     * Ceiling in bits per second, used when the profile sets no limit (0).
     */
    static final int UNLIMITED_MAX=4*1024*1024;
    /**
     * Floor of 2400 bits per second (300 bytes times 8) for the scale and for limits.
     */
    static final int MIN=300*8;
    static final int BWP_WIDTH=70;
    static final double LOG_FACT=100000d; // used for non-linear slider to get more precision in lower values
    /**
     * Added before the logarithm so the argument is at least 20000 and never near log(0).
     */
    static final double LOG_OFFS=20000d;

    static final String CONF_BW_UPLINK="bw_uplink";
    static final String CONF_BW_DOWNLINK="bw_downlink";

    EMSGUI emsgui;
    boolean isUplink=false;
    Box hbox, ibox,lbox;
    BandwidthMonitor bm;
    JSlider slider;
    JProgressBar pb;
    JLabel unit,isValue,shouldValue;
    TimeOuter to_send;	// send value to EMS after a while

    // value waiting to be sent to EMS
    int valueToBeSent;

    // current max. bandwidth connection allows
    int maximum=UNLIMITED_MAX;

    // min. bandwidth
    int minimum=MIN;
    double corr=BW_SLIDING_AVERAGE;
    // true if values are shown in bytes rather than bits per second
    volatile boolean bytes;

    /**
     * Builds a horizontal box with a left column (monitor, progress bar, slider) and a right
     * column (measured value, unit, desired value). It then restores the saved desired value from
     * the config.
     */
    public	BandwidthPanel(final EMSGUI emsgui, final boolean isUplink )
	{
	this.emsgui=emsgui;
	this.isUplink=isUplink;
	setComponentOrientation(emsgui.co);

	// Here unit is still null, so this call only sets bytes; the second call after the label
	// exists also sets its text.
	set_proper_unit();
	setBorder(new TitledBorder(isUplink?emsgui.xl.get("BP_UPLINK"):emsgui.xl.get("BP_DOWNLINK")));

	hbox = new Box(BoxLayout.X_AXIS);
	hbox.setComponentOrientation(emsgui.co);
	add(hbox);

	ibox= Box.createVerticalBox();
	ibox.setComponentOrientation(emsgui.co);
	hbox.add(ibox);

	lbox= Box.createVerticalBox();
	lbox.setComponentOrientation(emsgui.co);
	hbox.add(lbox);


	bm=new BandwidthMonitor(emsgui);
	ibox.add(bm);

	pb= new JProgressBar(JProgressBar.HORIZONTAL);
	pb.setComponentOrientation(emsgui.co);
	// Limits pass through realToShown, so the bar and the slider work in log-scale units, not bits
	// per second.
	pb.setMaximum(realToShown(maximum));
	pb.setMinimum(realToShown(minimum));
	pb.setStringPainted(false);
	pb.setToolTipText(emsgui.xl.get("BP_CURR_BW"));
	ibox.add(pb);

	slider = new JSlider(JSlider.HORIZONTAL);
	slider.setComponentOrientation(emsgui.co);
	slider.setPaintTicks(false);
	slider.setPaintLabels(false);
	slider.setMaximum(realToShown(maximum));
	slider.setMinimum(realToShown(minimum));
	slider.setToolTipText(emsgui.xl.get("BP_ADJUST"));
	ibox.add(slider);


	// Each slider move reaches updateShouldValue, which stores the value and reschedules the send
	// timer.
	final ChangeListener listenerSlider = new  ChangeListener() {
		public void stateChanged(ChangeEvent e){
		    updateShouldValue(shownToReal(slider.getValue()));
		    }
		};
	slider.addChangeListener(listenerSlider);

	// Created before any slider value change in this constructor; such a change reaches to_send
	// through the listener.
	to_send=new TimeOuter(this,"BandwidthPanel send");
	to_send.setPrecision(100);

	unit= new JLabel();
	set_proper_unit();

	isValue= new JLabel(showValue(0));
	isValue.setToolTipText(emsgui.xl.get(bytes?"BP_CURR_BW_BYTES":"BP_CURR_BW_BITS"));
	isValue.setHorizontalAlignment(SwingConstants.RIGHT);
	Box isB=new Box(BoxLayout.X_AXIS);
	isB.setComponentOrientation(emsgui.co);
	isB.add(Box.createHorizontalStrut(5));
	isB.add(Box.createHorizontalGlue());
	isB.add(isValue);
	// Fixes the preferred width to BWP_WIDTH so the three label rows line up.
	Dimension d=isB.getSize();d.width=BWP_WIDTH;isB.setPreferredSize(d);
	lbox.add(isB);

	unit.setHorizontalAlignment(SwingConstants.RIGHT);
	Box unB=new Box(BoxLayout.X_AXIS);
	unB.setComponentOrientation(emsgui.co);
	unB.add(Box.createHorizontalStrut(5));
	unB.add(Box.createHorizontalGlue());
	unB.add(unit);
	d=unB.getSize();d.width=BWP_WIDTH;unB.setPreferredSize(d);
	lbox.add(unB);

	shouldValue = new JLabel("");
	shouldValue.setToolTipText(emsgui.xl.get(bytes?"BP_DES_BW_BYTES":"BP_DES_BW_BITS"));
	shouldValue.setHorizontalAlignment(SwingConstants.RIGHT);
	Box shB=new Box(BoxLayout.X_AXIS);
	shB.setComponentOrientation(emsgui.co);
	shB.add(Box.createHorizontalStrut(5));
	shB.add(Box.createHorizontalGlue());
	shB.add(shouldValue);
	d=shB.getSize();d.width=BWP_WIDTH;shB.setPreferredSize(d);
	lbox.add(shB);

	updateIsValue(0);

	// The saved setting is in bits per second, with 0 meaning no limit. The slider is placed at
	// UNLIMITED_MAX for that case, which realToShown clamps to maximum.
	int sv;
	if(isUplink)
	    sv=emsgui.ems.config.getInt(CONF_BW_UPLINK);
	else
	    sv=emsgui.ems.config.getInt(CONF_BW_DOWNLINK);
	updateShouldValue(sv);
	if(sv==0)
	    sv=UNLIMITED_MAX;
	slider.setValue(realToShown(sv));
	}

    private void set_proper_unit()
	{
	String bwu=emsgui.ems.config.getString("bandwidth_unit");
	// A configured unit containing 'yte' switches the display to bytes; null or any other text
	// means bits.
	if(bwu!=null&&bwu.indexOf("yte")>=0) // bytes
	    bytes=true;
	else
	    bytes=false;
	if(unit!=null)
	    unit.setText(bwu);
	}

    /**
     * Get results only in bytes
     */
    int[] last_bandwidth;
    double[] weight;
    public void setCurrentBandwidth(int bytespersec)
	{
	// Weights are built on the first call. Halving from 0.5 gives 0.5, 0.25, 0.125 and 0.0625,
	// then the last weight is raised to 0.125 so the four sum to 1.
	if(last_bandwidth==null)
	    {
	    last_bandwidth=new int[BW_SLIDING_AVERAGE];
	    weight=new double[BW_SLIDING_AVERAGE];
	    double w=0.5d;
	    for(int i=0;i<BW_SLIDING_AVERAGE;i++)
		{
		weight[i]=w;
		w=w/2.0d;
		}
	    weight[BW_SLIDING_AVERAGE-1]=weight[BW_SLIDING_AVERAGE-2];
	    }
	// Shifts the history one slot older, dropping the oldest sample, then stores the newest at
	// index 0. Until four samples have arrived, the empty slots are 0 and pull the mean down: a
	// first sample of 1000 gives 500.
	for(int i=BW_SLIDING_AVERAGE-2;i>=0;i--)
	    last_bandwidth[i+1]=last_bandwidth[i];
	last_bandwidth[0]=bytespersec;
	// compute mean value
	double bw=0.0d;
	for(int i=0;i<BW_SLIDING_AVERAGE;i++)
	    bw+=weight[i]*last_bandwidth[i];
	int bandwidth=(int)bw;

	// Converts the byte rate to bits per second, the unit the display methods expect.
	int bitspersec=bandwidth*8;

	// get 'real' maximum bw
	final Connection c=emsgui.ems.c;
	if(c!=null)
	    {
	    final Profile p=c.getProfile();
	    if(p!=null)
		{
		int bw_limit;
		if(isUplink)
		    bw_limit=p.bw_uplink;
		else
		    bw_limit=p.bw_downlink;
		// A zero limit means unlimited; any limit up to MIN is raised to MIN so the log scale
		// keeps a range.
		if(bw_limit==0)
		    bw_limit=UNLIMITED_MAX;
		if(bw_limit<=MIN)
		    bw_limit=MIN;
		slider.setMaximum(realToShown(bw_limit));
		int sbw=realToShown(bw_limit);
		pb.setMaximum(sbw);
		if(bm!=null)
		    {
		    // The monitor gets the range above the scale's zero point; realToShown(0) is the shown
		    // value of minimum.
		    int smin=realToShown(0);
		    int ss=sbw-smin;
		    bm.setMaximumBandwidth(sbw-smin);
		    }
		}
	    // Without a connection, the measured value is shown as 0 whatever the input.
	    updateIsValue(bitspersec);
	    }
	else
	    updateIsValue(0);
	}

    /** real value in bits! */
    final void updateIsValue(int value)
	{
	// The label shows the raw value, while the bar and the monitor get log-scale units, offset for
	// the monitor so that minimum maps to 0.
	isValue.setText(showValue(value));
	int sval = realToShown(value);
	pb.setValue(sval);
	if(bm!=null)
	    {
	    int smin=realToShown(0);
	    int ss=sval-smin;
	    bm.setCurrentBandwidth(ss);
	    }
	}

    /** real value in bits! */
    public final void updateShouldValue(int value)
	{
	// A value of 0, or a value within 1% of the maximum, means no limit. For example, with max
	// 4194304, the value 4153000 (times 1.01 is about 4194530) snaps to max and is later stored as
	// 0.
	int max=updateMaximumValue();

	if(value==0)
	    value=max;
	if(value*1.01>max)
	    value=max;

	// 'unlimited' is shown only at UNLIMITED_MAX, and only when the GUI's stored profile is
	// missing or sets no limit for this direction; otherwise the number is shown.
	if(value==UNLIMITED_MAX&&(emsgui.ems.profile==null||
				  ((isUplink&&emsgui.ems.profile.bw_uplink==0)||
				   (!isUplink&&emsgui.ems.profile.bw_downlink==0))))
	    {
	    shouldValue.setText(emsgui.xl.get("unlimited"));
	    }
	else
	    shouldValue.setText(showValue(value));
	if(value==max)
	    value=0;

	// timeout sends this value later; a new call before then replaces it.
	valueToBeSent=value;
	to_send.reschedule(1000);
	}

    /**
     * The maximum is the connection profile's limit for this direction when connected and
     * non-zero, otherwise UNLIMITED_MAX. The maximum field and the monitor change only while
     * connected; set_proper_unit first refreshes bytes.
     */
    int updateMaximumValue()
	{
	set_proper_unit();
	int max=UNLIMITED_MAX;
	if(emsgui.ems.c!=null) // connected
	    {
	    Profile p=emsgui.ems.c.getProfile();
	    int bw=0;
	    if(p!=null)
		{
		if(isUplink)
		    bw=p.bw_uplink;
		else
		    bw=p.bw_downlink;
		}
	    if(bw!=0)
		max=bw;
	    maximum=max;
	    if(bm!=null)
		bm.setMaximumBandwidth(max);
	    }
	return max;
	}

    /**
     * Divides by 1024 and keeps one truncated decimal. In bit mode 5000 gives 4.8 k. In byte mode
     * 5000 becomes 625, which gives 0.6 k.
     */
    final String showValue(int value)
	{
	if(bytes)
	    value=value/8;
	double v=((double)value)/1024d;
	int v1=value/1024;
	double f = v-(double)v1;
	int i = (int)(v-f);
	f*=10d;
	int fi = (int)f;
	// final result
	return ""+i+'.'+fi+" k";
	}

    // value: real!
    void sendShouldValue(int value)
	{
	// The EMS is signalled only over an active connection, but the value is saved and published to
	// the config in every case.
	if(emsgui.ems.c!=null&&emsgui.ems.c.isActive())
	    {
	    if(isUplink)
		emsgui.ems.signalBandwidthUplink(value);
	    else
		emsgui.ems.signalBandwidthDownlink(value);
	    }
	saveShouldValue(isUplink?CONF_BW_UPLINK:CONF_BW_DOWNLINK, value);
	}

    // value: real!
    void saveShouldValue(String name, int value)
	{
	emsgui.ems.config.setInt(name, value);
	emsgui.ems.config.saveAndPublish();
	}


    /**
     * Reschedules the pending send with delay 1, instead of the 1000 used for slider moves.
     */
    public void sendSetting()
	{
	to_send.reschedule(1);
	}


    /**
     * Only the send timer is handled; other TimeOuter instances are ignored.
     */
    public void timeout(TimeOuter me)
	{
	if(me==to_send)
	    {
	    sendShouldValue(valueToBeSent);
	    }
	}

    public void	reduceBandwidth(int bandwidth)
	{
	int sv=valueToBeSent;
	// Applies bandwidth when it is below the current desired value. If no limit is set, sv is 0
	// and any positive bandwidth is applied.
	if(sv==0&&bandwidth>0||sv>bandwidth)
	    {
	    // Also moves the slider; its listener calls updateShouldValue again with the value after
	    // the log-scale round trip.
	    set_proper_unit();
	    updateShouldValue(bandwidth);
	    slider.setValue(realToShown(bandwidth));
	    }
	}


    // logarithmic scale for the slider
    final int realToShown(int real)
	{
	// Clamps to the range minimum to maximum first. For example, 2400 maps to 100000·ln 20000,
	// about 990348, and 4194304 maps to about 1525340.
	if(real<minimum) real=minimum;
	if(real>maximum) real=maximum;
	int shown = (int) (LOG_FACT*Math.log(LOG_OFFS+(real-minimum)));
	if(shown<0) shown=0;
	return shown;
	}

    int shownToReal(int shown)
	{
	// Inverse of realToShown, truncated to an int, so a round trip can differ from the original by
	// a small amount.
	int real = (int) (Math.exp(shown/LOG_FACT)+(double)minimum-LOG_OFFS);
	if(real<minimum) real=minimum;
	if(real>maximum*0.99d) real=maximum; // problems with exact maximum value
	return real;
	}


    /**
     * Re-applies the slider's current setting, then resets the monitor with the current byte/bit
     * mode and starts it.
     */
    public void bm_start()
	{
	updateShouldValue(
			  shownToReal(slider.getValue())
			  );
	if(bm!=null)
	    {
	    bm.reset(bytes);
	    bm.start();
	    }
	}

    public void bm_stop()
	{
	if(bm!=null)
	    {
	    bm.stop();
	    }
	}

    public void bm_repaint()
	{
	if(bm!=null)
	    bm.repaint();
	}


    }
