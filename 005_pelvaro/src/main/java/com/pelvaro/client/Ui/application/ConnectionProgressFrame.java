/*
 * Builds a small window with an image on each side of a stacked label, progress bar and Cancel
 * button, all in one GridBagLayout row, then centers it on the screen. Pressing Cancel disposes
 * the frame, which stops the progress bar, and then reports event code 8 to the listener given at
 * construction.
 */
package com.pelvaro.client.Ui.application;

import com.pelvaro.client.ImageLoader;
import com.pelvaro.client.Strings;
import com.pelvaro.client.widgets.ImageCanvas;
import com.pelvaro.client.widgets.StackLayout;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/*
 * Displays a Connection In Progress Frame with images, a progress indicator
 * and a Cancel button.
 */

public class ConnectionProgressFrame 
    extends Frame
    implements ActionListener
{

    ImageCanvas leftImage, rightImage;
    Button cancelButton;
    ProgressBar progressIndicator;
    DialogListener listener;

    public ConnectionProgressFrame(DialogListener listener, String titlestr)
    {
        super(titlestr);

        setBackground(SystemColor.text);

	this.listener = listener;

        Image image = ImageLoader.loadImage(this);

        leftImage = new ImageCanvas(image,33,33,5,false);
        rightImage = new ImageCanvas(image,33,33,5,false);

        GridBagLayout gml = new GridBagLayout();
        GridBagConstraints gmc = new GridBagConstraints();

        gmc.weighty = 1;
        gmc.weightx = 1;
        gmc.ipady = 5;
        gmc.ipadx = 5;        
        
        setLayout(gml);
        
        gmc.anchor = GridBagConstraints.NORTH;
        add(leftImage);
        // GridBagLayout stores a copy of the constraints, so changing gmc afterwards for the next
        // cell leaves this cell's settings intact.
        gml.setConstraints(leftImage, gmc);
        
        gmc.anchor = GridBagConstraints.CENTER;
        Container p = new Panel(new StackLayout(6));
        p.add(new Label(Strings.bundle.getString("ENG_CONNECTION_IN_PROGRESS")));
        progressIndicator = new ProgressBar();
	p.add(progressIndicator);
        cancelButton = new Button(Strings.bundle.getString("CANCEL"));
        p.add(cancelButton);
        cancelButton.addActionListener(this);
        add(p);
        gml.setConstraints(p, gmc);
        
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, which makes the right image the last
        // cell of the row.
        gmc.gridwidth = 0;
        gmc.anchor = GridBagConstraints.SOUTH;
        add(rightImage);
        gml.setConstraints(rightImage, gmc);
        
        pack();
        
    	//center this frame.
	Dimension dlgSize   = getSize();
	Dimension scrnSize  = getToolkit().getScreenSize();
	// The size from the first pack() is used here; for example, a 1024-pixel-wide screen and a
	// 300-pixel-wide frame give x = (1024 - 300) / 2 = 362.
	setLocation((scrnSize.width - dlgSize.width)/2, (scrnSize.height - dlgSize.height)/2);
	
	pack();    
    }

    public void dispose()
    {
        // The progress bar is stopped before the window resources are released.
        progressIndicator.stop();
        super.dispose();
    }
    
    // Overriding ActionListener method
    public void actionPerformed(ActionEvent ae)
    {
        if(ae.getSource() == cancelButton)
        {
	    // Disposing first means the progress bar is already stopped when the listener handles code
	    // 8.
	    dispose();
            listener.dialogUpdate(this, 8);
        }
    }
}
