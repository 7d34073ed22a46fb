/*
 * Builds a snapshot of a floating license server in one constructor call. It fetches the stats
 * JSON from the given address and port and maps activationStatus to a Status. Only when the status
 * is ok does it copy the seat counts and days left. Any failure is stored rather than thrown,
 * together with two reachability probes. The getters return this state; only the Lex error can be
 * set after construction.
 */
package uk.co.weltevik.minerva.util.helpers;

import com.cryptlex.lexfloatclient.LexFloatClientException;

import java.time.LocalDate;

import org.apache.sling.commons.json.JSONObject;

import uk.co.weltevik.minerva.util.Environment;

/**
 * This class allows other Minerva classes to pick up the range of information
 * required about a floating license server, such as the available number of seats in the 
 * pool and the license expiry date.
 * 
 * NB To retrieve the information from a Minerva product, the request is sent out
 * to the Lex Floating Server RESTful service
 *
 */
public class FloatingServerInfo
{
	public enum Status
	{
		Offline,
		Active,
		Inactive,
		Expired
	}
	
	private String address = "";
	private String port = "";
	/**
	 * These defaults describe a server that could not be read, and they stay in place for every
	 * status other than ok.
	 */
	private Status status = Status.Offline;
	private int poolMax = 0;
	private int poolAvailable = 0;
	private int daysLeft = 0;
	private String licenseExpiry = "Expired";
	private Throwable error = null;
	private LexFloatClientException lexError = null;
	private boolean serverReachablePort = false;
	private boolean serverReachable22 = false;
	public FloatingServerInfo(String address, String port)
	{
		this.address = address;
		this.port = port;
		String statsURL = "http://" + address + ":" + port + "/services/api/stats";
		// Declared outside the try so the catch can probe it; if parseInt fails, it stays 0.
		int portInt = 0;
		try
		{
			portInt = Integer.parseInt(port);
			String jsonString = NetworkHelper.getURLContents(statsURL);
			JSONObject json = new JSONObject(jsonString);
			String statusString = json.optString("activationStatus");
			// A missing or unrecognised activationStatus falls through to default, leaving the
			// status Offline.
			switch(statusString)
			{
				case("ok"):
				{
					this.status = Status.Active;
					this.daysLeft = json.optInt("daysLeftToExpiration", 0);
					this.poolMax = json.optInt("totalLicenses", 0);
					this.poolAvailable = json.optInt("availableLicenses", 0);
					// For example, daysLeft 30 gives today's date plus 30 days, formatted with
					// ProductInstance.DATE_FORMATTER.
					this.licenseExpiry = LocalDate.now().plusDays(daysLeft).format(ProductInstance.DATE_FORMATTER);
					break;
				}
				case("expired"):
				{
					this.status = Status.Expired;
					break;
				}
				case("failed"):
				{
					this.status = Status.Inactive;
					break;
				}
				default:
				{
					break;
				}
			}
		}
		catch (Throwable ex)
		{
			this.error = ex;
			// Probing port 22 as well as the service port lets callers see whether the host itself
			// answers when the stats request fails.
			this.serverReachable22 = NetworkHelper.isReachable(address, 22, 300);
			this.serverReachablePort = NetworkHelper.isReachable(address, portInt, 300);
			Environment.logIfDebug("Can't extract floating server information: " + this.error.getMessage());
			Environment.printThrowableIfDebug(error);
		}
	}
	
	public FloatingServerInfo.Status getStatus()
	{
		return this.status;
	}
	
	public int getPoolMax()
	{
		return this.poolMax;
	}
	
	public int getPoolAvailable()
	{
		return this.poolAvailable;
	}
	
	public int getDaysLeft()
	{
		return this.daysLeft;
	}

	public String getLicenseExpiry()
	{
		return licenseExpiry;
	}

	public Throwable getError()
	{
		return error;
	}

	public String getAddress()
	{
		return address;
	}

	public String getPort()
	{
		return port;
	}

	public boolean isServerReachablePort()
	{
		return serverReachablePort;
	}
	
	public boolean isServerReachable22()
	{
		return serverReachable22;
	}

	public LexFloatClientException getLexError()
	{
		return lexError;
	}

	public void setLexError(LexFloatClientException lexError)
	{
		this.lexError = lexError;
	}

	
}
