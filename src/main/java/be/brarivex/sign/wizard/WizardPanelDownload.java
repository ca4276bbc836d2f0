/*
 * Shows download progress and drives the Downloader that fetches the application's file list.
 * reinit creates and starts a Downloader only when none exists and the download is not yet
 * complete, and a Swing Timer firing every 100 ms sends events back to actionPerformed, which
 * calls checkStatus to refresh both progress bars. On finish the panel sets
 * getApplication().downloadComplete, prints a SHA-1 digest of each file and unlocks navigation. On
 * error it shows the exception and drops the downloader so that the next reinit starts a new run.
 * The four shared buttons and the timer all route into the single actionPerformed method.
 */
package be.brarivex.sign.wizard;

import be.brarivex.sign.communicator.Downloader;
import be.brarivex.sign.communicator.DownloaderFile;
import be.brarivex.sign.shared.DialogBox;
import be.brarivex.utils.Base64Utils;
import be.brarivex.utils.Debug;
import be.brarivex.utils.FileUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * Show the panel and launch the downloader.
 */
public class WizardPanelDownload extends WizardDefaultPanel
{
	/**
	 * Timer period, and also the delay before the first status check after reinit, since a Swing
	 * Timer built this way uses it as its initial delay.
	 */
	final static private int timerRefreshTime  = 100; // in ms
	
	/**
	 * Key under which WizardFrame registers and shows this panel; other panels pass it to
	 * setCurrentPanel to come here.
	 */
	static public String cardName = "downloadPanel";

	
	private JLabel globalStatus;
	private JProgressBar globalProgressBar;

	private JLabel currentFileStatus;
	private JLabel messageLabel;
	private JProgressBar currentFileProgressBar;
	
	private List<DownloaderFile> downloaderFileList;
	
	/**
	 * Created with each new Downloader and stopped on finish, on error or when the user confirms
	 * cancel; this panel is its listener, so its ticks arrive in actionPerformed.
	 */
	private Timer timer;	
	/**
	 * Non-null only while a run is in progress or being polled; checkStatus sets it back to null
	 * on finish or error, so after an error the next reinit builds a fresh one.
	 */
	private Downloader downloader;
	
	/**
	 * Creates a new WizardPanelDownload.
	 */
	public WizardPanelDownload()
	{
		super(cardName);
		
		setTitle("Download");
		
		setDescription("Please wait while downloading all files...");
		
		globalStatus = new JLabel("Connecting...");
		globalStatus.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		globalProgressBar = new JProgressBar();
		globalProgressBar.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		currentFileStatus = new JLabel("Current file : xxx");
		currentFileStatus.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		currentFileProgressBar = new JProgressBar();
		currentFileProgressBar.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		messageLabel = new JLabel("Status: ready");
		messageLabel.setFont( messageLabel.getFont().deriveFont(Font.BOLD) );

		contentPanel.add(globalStatus);
		contentPanel.add(globalProgressBar);
		contentPanel.add(Box.createRigidArea(new Dimension(1,30))); // between
		contentPanel.add(currentFileStatus);
		contentPanel.add(currentFileProgressBar);
		contentPanel.add(Box.createRigidArea(new Dimension(1,30))); // between
		contentPanel.add(messageLabel);
		contentPanel.add(Box.createVerticalGlue());
		
		contentPanel.setBorder( BorderFactory.createEmptyBorder(15,15,15,15) );
	}


	/**
	 * WizardFrame.setCurrentPanel enables every button just before calling this, so next and
	 * previous must be disabled here while a download is pending or running. Coming back while a
	 * download runs keeps the existing Downloader and timer.
	 */
	public void reinit()
	{
		// Always update the default downloader target directory.
		// The target directory can be modified anytime 
		DownloaderFile.setDefaultTargetDirectory( getApplication().targetDirectory );
	
		
		// if downloading is finished, enable buttons and do nothing
		if(getApplication().downloadComplete)
		{
			nextButton.setEnabled(true);
			previousButton.setEnabled(true);
			
			return;
		}
		else // or disable them
		{
			nextButton.setEnabled(false);
			previousButton.setEnabled(false);
		}
		
		// create the downloader and a timer if none is available
		if(downloader == null)
		{
			// create new Downloader and start it
			downloader = new Downloader( getApplication().downloaderFileList );
	
			// Both bars run from 0 to 100 because getPourcentage yields percentages, not byte
			// counts.
			initProgressBars();
			
			// start a delay timer
			timer = new Timer(timerRefreshTime,this);
	        timer.start();
	        
	        // launch the download (async)
	    	downloader.downloadAll();
		}
	}
	
	
	/**
	 * Perform any necessary actions with the given event.
	 */
	public void actionPerformed(ActionEvent event)
	{
		Object source = event.getSource();
		
		// One listener serves the four shared buttons and the timer, so the event source picks the
		// action.
		if(source.equals(cancelButton))
		{
			Debug.println("clic on cancel button.");
		
			if(downloader != null)
			{
				Debug.println("Downloader status=" + downloader.getStatus());
				
				// Only an active download asks for confirmation; with no downloader or any other
				// status the application quits at once.
				if(downloader.getStatus() == downloader.STATUS_DOWNLOADING)
				{
					int choice =  JOptionPane.showConfirmDialog(wizardFrame, 
						"Are you sure you want to cancel the downloading and quit the application ? ",
						"Confirmation", 
						JOptionPane.OK_CANCEL_OPTION, 
						JOptionPane.WARNING_MESSAGE);
									
					if(choice == JOptionPane.OK_OPTION)
					{
						// Stopping the timer first ends polling before the download is interrupted
						// and the application quits.
						timer.stop();
						downloader.interrupt();
						getApplication().quit();
						
						return;
					}				
					// declined: the wizard and the download go on
					return;
				}
			}
			
			getApplication().quit();
		}
		
		if(source.equals(helpButton))
		{
			Debug.println("clic on help button.");
		}
		
		if(source.equals(previousButton))
		{
			wizardFrame.setCurrentPanel(WizardPanelTargetDir.cardName);		
		}
		
		if(source.equals(nextButton))
		{
			// Next advances only once the download is complete; reinit and checkStatus keep the
			// button disabled until then.
			if(getApplication().downloadComplete)
			{
				wizardFrame.setCurrentPanel(WizardPanelViewFiles.cardName);
			}
		}
		
		if(source.equals(timer))
		{
			checkStatus();
		}
	}

	
	/**
	 * Each time we receive an action event, check the download status
	 * and update the progress bars and values.
	 */
	public void checkStatus()
	{
		// Progress is refreshed before the status test, so the last values read are shown even on
		// the tick that finishes or fails.
		int status = downloader.getStatus();
		
		refreshProgressBars();

		// On finish the global bar is set to 100 outright, since truncation in getPourcentage or
		// an unknown total can leave it short.
		if(status == downloader.STATUS_FINISH)
		{
			// close timer
			timer.stop();
			
			// force progressbar to 100%
			globalProgressBar.setValue(100);
			messageLabel.setText("Status: download complete.");
			
			nextButton.setEnabled(true);
	        previousButton.setEnabled(true);
	        
	        // notify download success (variable set !)
	        getApplication().downloadComplete = true;
	        
	        // get digest of all files and print them
	        downloader = null;
	        // downloader is already null here; the digests come from the application's file list,
	        // each SHA-1 printed Base64-encoded to standard output.
	        for( DownloaderFile df : getApplication().downloaderFileList)
	        {
	        	byte[] digest = df.getDigest("SHA-1");
        		System.out.printf("File: %s\n  ->SHA1 (base64)=%s\n", 
        				df.getRelativePath(), Base64Utils.base64Encode(digest) );
	        }
		}
		
		else if(status == downloader.STATUS_ERROR)
		{
			timer.stop();
			
			globalProgressBar.setIndeterminate(false);
			currentFileProgressBar.setIndeterminate(false);
			
			messageLabel.setText("Status: download error!");

			Exception lastDownloadException = downloader.getLastException();
			
			DialogBox.showExceptionBox(wizardFrame, 
					"Download error", "Download error", 
					lastDownloadException.getMessage(), lastDownloadException);
			
			// downloadComplete stays false, so clearing the downloader lets the next reinit retry;
			// only previous is re-enabled so the user can leave the panel.
			downloader = null;
			previousButton.setEnabled(true);
		}
	}

	
	/**
	 * Init the progress bars (call me when a new Downloader started !)
	 */
	public void initProgressBars()
	{
		globalProgressBar.setMinimum(0);
		currentFileProgressBar.setMinimum(0);
		globalProgressBar.setMaximum(100);
		currentFileProgressBar.setMaximum(100);
	}
	
	/**
	 * Refresh the progress bar.
	 */
	public void refreshProgressBars()
	{
		if(downloader == null)
		{
			Debug.println("Downloader = null");
			return;
		}
		
		// A total of -1 means the overall length is unknown, so only the byte count is shown and
		// the global bar keeps its last value.
		long total = downloader.getTotalDownloadedFile();
		long totalMax = downloader.getTotalLength();
		
		// -1: total length unknown
		if(totalMax == -1L)
		{
			globalStatus.setText( String.format("%s downloaded.",  getFriendlySize(total)) );
		}
		else
		{
			int totalPourcent = getPourcentage(total,totalMax);
			globalProgressBar.setValue(totalPourcent);
			
			globalStatus.setText( String.format("%s downloaded (total: %s)", 
					getFriendlySize(total), getFriendlySize( totalMax ) ) );
		}
		
		long current = downloader.getCurrentFileDownloaded();
		long currentMax = downloader.getCurrentFileLength();
		
		String path;
		
		// Any exception while resolving the current file's path falls back to a placeholder label.
		try 
		{
			path = downloader.getCurrentDownloaderFile().getRelativePath().getPath();
		}
		catch(Exception e)
		{
			path = "[no file]";
		}
		
		
		// An unknown file length resets the file bar to 0 rather than leaving a stale percentage.
		if(currentMax == -1L)
		{		
			currentFileProgressBar.setValue(0);
			currentFileStatus.setText( String.format("File %s: %s downloaded.", path, getFriendlySize(current)) );

		}
		else
		{
			int currentFilePourcent = getPourcentage(current,currentMax);
			currentFileProgressBar.setValue(currentFilePourcent);
			currentFileStatus.setText( String.format("File %s: %s downloaded (total: %s).", path, 
					getFriendlySize(current), getFriendlySize( currentMax )  ) );
		}
	}

	/**
	 * Return a human readable size.
	 */
	public static String getFriendlySize(long SizeInBytes)
	{
		return FileUtils.getFriendlySize(SizeInBytes);
	}
	

	/**
	 * Get the pourcentage.
	 * @return in [0, 100]
	 */
	static public int getPourcentage(long value, long max)
	{
		// A zero value, or a max of 0 or -1, gives 0 and avoids a division by zero; otherwise the
		// ratio is truncated, e.g. value 333 and max 1000 give 33.3, returned as 33.
		if( value == 0 )
			return 0;
		else if( max == -1L || max == 0)
			return 0;
		else
		{
			return (int) ((double) value / max * 100);
		}
	}
	
}
