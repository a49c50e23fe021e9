package com.calvato.gcore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3AsyncClientBuilder;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.model.AbortMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.ChecksumAlgorithm;
import software.amazon.awssdk.services.s3.model.CommonPrefix;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.Delete;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListMultipartUploadsRequest;
import software.amazon.awssdk.services.s3.model.ListMultipartUploadsResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.MultipartUpload;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.multipart.MultipartConfiguration;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;
import software.amazon.awssdk.transfer.s3.S3TransferManager;
import software.amazon.awssdk.transfer.s3.model.DownloadFileRequest;
import software.amazon.awssdk.transfer.s3.model.FileDownload;
import software.amazon.awssdk.transfer.s3.model.FileUpload;
import software.amazon.awssdk.transfer.s3.model.UploadFileRequest;
import software.amazon.awssdk.transfer.s3.progress.TransferListener;

// AWS S3-CLIENT -----------------------------------------------------------
class GProtocolPluginS3 extends GProtocolPlugin 
{
	// S3
	private S3Client s3Client = null;
	private S3AsyncClient s3AsyncClient = null;
	private S3TransferManager transferManager = null;
	// Current transfer handles, read by gpp_cancelTransfer().
	private volatile FileDownload currentDownload = null;
	private volatile FileUpload currentUpload = null;
	// S3 key being uploaded -- used by gpp_cancelTransfer() to clean up the
	// partial multipart upload on the server.
	private volatile String currentUploadKey = null;
	// True iff the configured endpoint is real AWS (default endpoint or
	// any URL containing "amazonaws.com"). Used by gpp_upload to pick
	// the integrity check: AWS gets x-amz-checksum-sha256,
	// non-AWS endpoints get an x-amz-meta-content-sha256 header.
	private boolean awsEndpoint = false;
	
	
	// S3 specific
	private String bucketName = null;
	private String currentPrefix = "";
	
	// Credentials and region for presigner
	private AwsCredentialsProvider s3Credentials = null;
	private String s3Region = null;
	private String s3Endpoint = null;
	
	
	
	// Constructor
	public GProtocolPluginS3( GConnection c ) throws GConnectionException 
	{ 
		super(c);
		// S3 is always encrypted (HTTPS)
		setIsSecure( true );
	}
	
	
	
	
	/*
	 * exists()
	 *  
	 * Check whether a path exists on the S3 bucket.
	 * Object keys have a leading slash stripped. Directories are determined
	 * by checking for objects that start with the key + "/" (prefix listing).
	 * 
	 * fPath  : full object key
	 * fName  : file/directory display name (for error messages)
	 * isDir  : true if the item is a directory
	 * 
	 * Return value:
	 *  - for files: GFileItem if the object exists, null otherwise
	 *  - for directories: GFileItem if at least one object exists under the prefix, null otherwise
	 */
	@Override
	public GFileItem gpp_exists( String fPath, String fName, boolean isDir ) throws GConnectionException 
	{
		try
		{
			// S3 keys never start with "/"
			String key = stripKey( fPath );
			
			if( isDir )
			{
				// For directories, check if any object exists with this prefix
				String prefix = key.endsWith("/") ? key : key + "/";
				
				// One key is enough to prove the prefix exists. The zero-byte marker written by
				// gpp_mkdir() counts, so an empty directory is still found.
				ListObjectsV2Response resp = s3Client.listObjectsV2(
					ListObjectsV2Request.builder()
						.bucket(bucketName)
						.prefix(prefix)
						.maxKeys(1)
						.build()
				);
				
				// keyCount counts only the keys in this single page, capped at 1 by maxKeys.
				if( resp.keyCount() > 0 )
				{
					GFileItem nFI = new GFileItem( null, fName, 0L, null );
					nFI.setFileType( GFileItem.G_FOLDER ); // 0 = directory
					return nFI;
				}
				
				return null;
			}
			else
			{
				// For files, just check if the object exists
				HeadObjectResponse head = s3Client.headObject(
					HeadObjectRequest.builder()
						.bucket(bucketName)
						.key(key)
						.build()
				);
				
				Date mDate = head.lastModified() != null
					? Date.from( head.lastModified() )
					: null;
					
				GFileItem nFI = new GFileItem( null, fName, head.contentLength(), mDate );
				nFI.setFileType( GFileItem.G_FILE ); // 1 = file
				return nFI;
			}
		}
		catch( NoSuchKeyException e )
		{
			return null;
		}
		catch( S3Exception e ) 
		{
			// HEAD responses carry no error body, so a missing key can arrive as a plain
			// S3Exception with status 404 instead of NoSuchKeyException. Both mean "not found"
			// here.
			if( e.statusCode() == 404 ) return null;
			throw audit( GS3ErrorMapper.mapS3( e, "exists " + fName ) );
		}
	}
	
	
	
	/*
	 * connect()
	 */
	@Override
	public void gpp_connect( GBookmark b ) throws GConnectionException
	{
		// Check bookmark
		if( b == null ) throw new NullPointerException();
		
		// Get S3-specific bookmark values. S3 authenticates with an
		// S3-native pair (access key + secret), not the protocol
		// username/password.
		bucketName = b.getHostname();
		String accessKey = b.getS3AccessKey();
		// The secret is read through GBookmarkManager.getPassword()
		String secretKey = GBookmarkManager.getPassword( b );
		String region = b.getS3Region();
		String endpoint = b.getS3EndpointUrl();
		String token = b.getS3SessionToken();
		
		if( accessKey == null || secretKey == null ) throw new GConnectionException( "S3 credentials not configured", 6 );
		
		// Store credentials, region and endpoint for presigner
		AwsCredentialsProvider credentials;
		// Session credentials are used only when the bookmark selects "session" and a non-empty
		// token is present. Otherwise any token is ignored and basic credentials are used.
		if( "session".equals( b.getS3AuthMethod() ) && token != null && !token.isEmpty() )
		{
			credentials = StaticCredentialsProvider.create( AwsSessionCredentials.create( accessKey, secretKey, token ) );
		}
		else
		{
			credentials = StaticCredentialsProvider.create( AwsBasicCredentials.create( accessKey, secretKey ) );
		}
		// These are stored before any client is built and stay set even if connecting fails.
		// buildPresigner() reads them.
		s3Credentials = credentials;
		s3Region = region;
		s3Endpoint = endpoint;
		
		// Build synchronous client for listing/metadata operations.
		// On connection failure, all client fields are reset so
		// no partial state is left behind.
		boolean connected = false;
		// HeadBucket runs before the async client and transfer manager are built, so bad
		// credentials or a wrong bucket fail before either of those exists.
		try
		{
			// Build S3 client (sync)
			S3ClientBuilder builder = S3Client.builder()
				.credentialsProvider( credentials )
				.region( Region.of( region != null ? region : "us-east-1" ) );
			
			// Apply the operating system's proxy configuration.
			// No proxy keeps the SDK default behaviour.
			String svcProxyUrl = ( endpoint != null && !endpoint.isEmpty() )
				? endpoint
				: "https://s3." + ( region != null ? region : "us-east-1" ) + ".amazonaws.com";
			// The proxy is looked up for the URL the client will actually contact: the custom
			// endpoint if one is set, otherwise the regional AWS host. For example, region
			// eu-west-1 gives s3.eu-west-1.amazonaws.com.
			software.amazon.awssdk.http.apache.ApacheHttpClient.Builder apacheProxyClient =
				GSystemProxy.apacheClientFor( svcProxyUrl );
			if( apacheProxyClient != null )
			{
				builder.httpClientBuilder( apacheProxyClient );
				GAuditLog.proxy( bucketName, "HTTP-CONNECT",
					GSystemProxy.httpViaFor( svcProxyUrl ),
					URI.create( svcProxyUrl ).getHost() + ":443", "configured (system)" );
			}
			
			// Custom endpoint URL for S3-compatible providers, with
			// path-style addressing.
			if( endpoint != null && !endpoint.isEmpty() )
			{
				builder.endpointOverride( URI.create( endpoint ) );
				// Path-style addressing puts the bucket in the URL path instead of the host name.
				builder.serviceConfiguration(
					S3Configuration.builder().pathStyleAccessEnabled( true ).build()
				);
			}
			
			// Assign the sync client before the connectivity check, which needs it.
			s3Client = builder.build();
			
			// Validate connectivity: a successful HeadBucket proves the credentials,
			// host and bucket all at once.
			s3Client.headBucket( HeadBucketRequest.builder().bucket( bucketName ).build() );
			
			// Build async client for the transfer manager, with multipart enabled.
			//
			// The async client owns its own thread pool and HTTP client;
			// gpp_disconnect() closes transferManager, s3AsyncClient and s3Client
			// in reverse order of construction.
			S3AsyncClientBuilder asmBuilderAsync = S3AsyncClient.builder()
				.credentialsProvider( credentials )
				.region( Region.of( region != null ? region : "us-east-1" ) )
				.multipartEnabled( true )
				.multipartConfiguration( MultipartConfiguration.builder()
					.thresholdInBytes( 100L * 1024 * 1024 ) // 100MB: switch to multipart for files larger than this
					.minimumPartSizeInBytes( 8L * 1024 * 1024 ) // 8MB minimum part size
					.build() );
			
			// Same proxy for the async data-path client (Netty). The sync client above
			// keeps using Apache for listing/metadata; uploads/downloads go through
			// Netty, so it needs its own proxy wiring to not bypass the proxy.
			software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient.Builder nettyProxyClient =
				GSystemProxy.nettyClientFor( svcProxyUrl );
			if( nettyProxyClient != null )
				asmBuilderAsync.httpClientBuilder( nettyProxyClient );
			
			if( endpoint != null && !endpoint.isEmpty() )
			{
				asmBuilderAsync.endpointOverride( URI.create( endpoint ) );
				// forcePathStyle is the async builder's counterpart of pathStyleAccessEnabled on
				// the sync client. Both must agree so that listing and transfers address the
				// bucket the same way.
				asmBuilderAsync.forcePathStyle( true );
			}
			
			// Build the async client + transfer manager.
			s3AsyncClient = asmBuilderAsync.build();
			
			// Transfers go through the multipart-enabled async client. Files above 100 MiB are
			// sent in parts of at least 8 MiB, so a 1 GiB file needs at most 128 parts.
			transferManager = S3TransferManager.builder()
				.s3Client( s3AsyncClient )
				.build();
			
			// Capture the endpoint flavour once here instead of repeating the
			// substring check on every upload. If endpoint is null/empty we are
			// using the SDK's default AWS endpoint; otherwise we look for the
			// canonical amazonaws.com host name. Everything else is treated as
			// "not AWS" and gets the SHA-256 metadata fallback in gpp_upload().
			awsEndpoint = ( endpoint == null ) || endpoint.isEmpty()
				|| endpoint.toLowerCase().contains( "amazonaws.com" );
			
			// Start at root
			currentPrefix = "";
			
			setIsConnected( true );
			// This becomes true only after every client is built and the check has passed. Any
			// exception before this point leaves it false, and the finally block closes whatever
			// was built.
			connected = true;
			logMessage( 3, "Connected to S3 bucket: " + bucketName );
		}
		catch( S3Exception e ) 
		{
			throw audit( GS3ErrorMapper.mapS3( e, "connect" ) );
		}
		catch( RuntimeException e )
		{
			// SdkClientException / NullPointerException from a half-built SDK, etc.
			throw audit( new GConnectionException( "S3 connect failed: " + e.getMessage(), 5 ) );
		}
		finally
		{
			// On any failure before setIsConnected(true), close whatever clients were
			// constructed.
			if( !connected )
			{
				// Closes and nulls all three clients, so a later gpp_disconnect() finds nothing
				// left to close.
				closeS3ClientsQuietly();
			}
		}
	}
	
	
	
	// Close all constructed clients, ignoring failures on close, and reset the fields.
	private void closeS3ClientsQuietly()
	{
		// Each close has its own try so one failing close does not leave the later clients open.
		// The order matches gpp_disconnect().
		try { if( transferManager != null ) transferManager.close(); } catch( Exception ignored ) {}
		try { if( s3AsyncClient != null ) s3AsyncClient.close(); } catch( Exception ignored ) {}
		try { if( s3Client != null ) s3Client.close(); } catch( Exception ignored ) {}
		transferManager = null;
		s3AsyncClient = null;
		s3Client = null;
	}
	
	
	
	/*
	 * disconnect()
	 */
	@Override
	public void gpp_disconnect( GConnection c ) throws GConnectionException
	{
		// This should always be called on a connection
		if( c == null ) throw new NullPointerException();
		
		// Close transfer manager first, then the async client,
		// then the sync client.
		if( transferManager != null ) 
		{
			// The transfer manager is closed first because it runs on s3AsyncClient.
			transferManager.close();
			transferManager = null;
		}
		
		if( s3AsyncClient != null )
		{
			s3AsyncClient.close();
			s3AsyncClient = null;
		}
		
		if( s3Client != null )
		{
			s3Client.close();
			s3Client = null;
		}
		
		// isConnected is cleared only after all three closes have returned.
		setIsConnected( false );
	}
	
	
	
	/*
	 * parserInstance()
	 */
	@Override
	public GListParser gpp_parser_instance() throws GConnectionException 
	{
		return new GListParserS3();
	}
	
	
	
	/*
	 * list()
	 */
	@Override
	public Object gpp_list( String p ) throws GConnectionException 
	{
		try
		{
			// Normalise the path: ensure it ends with "/" for prefix matching
			String prefix = p;
			
			// Strip leading "/" — S3 keys don't start with it
			if( prefix.startsWith("/") ) prefix = prefix.substring(1);
			
			// The root stays "" so the whole bucket is listed, while "/docs" becomes "docs/".
			if( !prefix.isEmpty() && !prefix.endsWith("/") ) prefix = prefix + "/";
			
			// Use ListObjectsV2 with "/" delimiter to get
			// a hierarchical view: directories via CommonPrefixes, files via Contents
			List<Object> items = new ArrayList<>();
			String continuationToken = null;
			
			do
			{
				// With the "/" delimiter, deeper keys collapse into one CommonPrefix. Under
				// "docs/", the key "docs/a/b.txt" appears only as the prefix "docs/a/".
				ListObjectsV2Request.Builder reqBuilder = ListObjectsV2Request.builder()
					.bucket(bucketName)
					.prefix(prefix)
					.delimiter("/");
				
				if( continuationToken != null ) reqBuilder.continuationToken( continuationToken );
				
				ListObjectsV2Response resp = s3Client.listObjectsV2( reqBuilder.build() );
				
				// Add "directories" (common prefixes)
				if( resp.commonPrefixes() != null )
				{
					for( CommonPrefix cp : resp.commonPrefixes() )
					{
						items.add( cp );
					}
				}
				
				// Add "files" (objects directly under the prefix)
				if( resp.contents() != null )
				{
					// An object whose key equals the prefix is the marker of the listed directory
					// itself, so it is left out.
					for( S3Object obj : resp.contents() )
					{
						// Skip the prefix itself (the "folder" marker)
						if( obj.key().equals( prefix ) ) continue;
						items.add( obj );
					}
				}
				
				// Pages are fetched until a response is no longer truncated. All pages are held in
				// memory before returning.
				continuationToken = resp.isTruncated() ? resp.nextContinuationToken() : null;
			}
			while( continuationToken != null );
			
			// The array mixes CommonPrefix and S3Object elements; within each page, prefixes come
			// before objects.
			return items.toArray();
		}
		catch( S3Exception e ) 
		{
			throw audit( GS3ErrorMapper.mapS3( e, "list" ) );
		}
	}
	
	
	
	/*
	 * getPwd()
	 */
	@Override
	public String gpp_get_pwd() throws GConnectionException 
	{
		// A prefix "a/b/" is reported as "/a/b/".
		if( currentPrefix.isEmpty() ) return "/";
		return "/" + currentPrefix;
	}
	
	
	
	/*
	 * cwd()
	 */
	@Override
	public void gpp_cwd( String p ) throws GConnectionException 
	{
		if( p.equals("/") || p.isEmpty() ) 
		{
			currentPrefix = "";
			return;
		}
		
		String target;
		if( p.startsWith("/") ) 
		{
			target = p.substring(1);
		} 
		else 
		{
			// currentPrefix is always empty or ends with "/", so plain concatenation works: prefix
			// "a/" and p "b" give "a/b/".
			target = currentPrefix + p;
		}
		
		// A target ending in ".." moves one level up from the current prefix, so "a/b/" becomes
		// "a/" and "a/" becomes "".
		if( target.endsWith("..") || target.endsWith("../") ) 
		{
			String base = currentPrefix;
			if( base.endsWith("/") ) base = base.substring(0, base.length()-1);
			int lastSlash = base.lastIndexOf('/');
			currentPrefix = (lastSlash >= 0) ? base.substring(0, lastSlash+1) : "";
			return;
		}
		
		if( !target.endsWith("/") ) target += "/";
		currentPrefix = target;
	}
	
	
	
	// === S3-Specific Operations ===


	/*
	 * stripKey()
	 *
	 * S3 object keys never begin with "/". Strips all leading '/'
	 * characters from the given path; null stays null.
	 */
	private static String stripKey(String path) 
	{
		if (path == null) return null;
		int i = 0;
		while (i < path.length() && path.charAt(i) == '/') i++;
		return path.substring(i);
	}


	
	/*
	 * presignGet()
	 *
	 * Generate a presigned download URL valid for the given duration.
	 * Throws a GConnectionException if presigning fails.
	 *
	 * fPath  : the S3 object key (leading slash stripped if present)
	 * expiry : how long the URL is valid
	 */
	@Override
	public String gpp_presignGet( String fPath, Duration expiry ) throws GConnectionException 
	{
		String key = stripKey( fPath );
		
		// A presigner is built and closed on every call. It uses the credentials, region and
		// endpoint captured at connect time, not the live clients.
		try( S3Presigner presigner = buildPresigner() ) 
		{
			GetObjectRequest get = GetObjectRequest.builder()
				.bucket( bucketName )
				.key( key )
				.build();
			
			GetObjectPresignRequest req = GetObjectPresignRequest.builder()
				.signatureDuration( expiry )
				.getObjectRequest( get )
				.build();
			
			return presigner.presignGetObject( req ).url().toString();
		} 
		catch( Exception e ) 
		{
			// Any failure, including an expiry the signer rejects, is reported here with the
			// stripped key.
			throw new GConnectionException( "Could not create temporary link for " + key + " : " + e.getMessage(), 2 );
		}
	}
	
	

	// Build an S3Presigner from stored credentials and region.
	private S3Presigner buildPresigner() 
	{
		// Build the presigner with the same credentials and region as the
		// main S3 clients.
		S3Presigner.Builder b = S3Presigner.builder()
			.credentialsProvider(s3Credentials)
			.region(Region.of(s3Region != null ? s3Region : "us-east-1"));
		
		// Apply the same endpoint override as the S3 client so presigned URLs
		// point at the correct S3-compatible provider.
		if( s3Endpoint != null && !s3Endpoint.isEmpty() ) 
		{
			b.endpointOverride(URI.create(s3Endpoint));
			b.serviceConfiguration(S3Configuration.builder()
				.pathStyleAccessEnabled(true)
				.build());
		}
		
		return b.build();
	}

	
	
	// Log an S3 error before re-throwing, so the format
	// is consistent across all operations.
	private GConnectionException audit( GConnectionException e ) 
	{
		// Logged at level 5. Returning the same exception lets callers write "throw audit(...)".
		logMessage( 5, e.getMessage() );
		return e;
	}


	/**
	 * Streams {@code f} through SHA-256 and returns the lowercase hex digest.
	 *
	 * <p>Returns null if the file cannot be read rather than throwing,
	 * so a missing digest does not abort the upload.</p>
	 */
	private static String sha256Hex( File f ) 
	{
		try( InputStream in = Files.newInputStream( f.toPath() ) ) 
		{
			MessageDigest sha256 = MessageDigest.getInstance( "SHA-256" );
			byte[] buf = new byte[8192];
			int n;
			while( ( n = in.read( buf ) ) != -1 ) sha256.update( buf, 0, n );
			return HexFormat.of().formatHex( sha256.digest() );
		} 
		catch( Exception e ) 
		{
			// Returning null makes gpp_upload() leave out the metadata entry.
			return null;
		}
	}
	
	
	/*
	 * rename()
	 */
	@Override
	public void gpp_rename( String p, String n ) throws GConnectionException 
	{
		// Both arguments are full keys; strip any leading "/".
		try
		{
			// The copy runs before the delete, so a failed copy leaves the source untouched. A
			// failed delete leaves the object under both keys.
			String srcKey = stripKey( p );
			String dstKey = stripKey( n );
			
			// S3 "rename" = copy + delete
			
			// Copy to new key
			s3Client.copyObject(
				CopyObjectRequest.builder()
					.sourceBucket( bucketName )
					.sourceKey( srcKey )
					.destinationBucket( bucketName )
					.destinationKey( dstKey )
					.build()
			);
			
			// Delete old
			s3Client.deleteObject(
				DeleteObjectRequest.builder()
					.bucket( bucketName )
					.key( srcKey )
					.build()
			);
		}
		catch( S3Exception e ) 
		{
			throw audit( GS3ErrorMapper.mapS3( e, "rename" ) );
		}
	}
	
	
	
	/*
	 * move()
	 */
	@Override
	public void gpp_move( String p, String n ) throws GConnectionException 
	{
		// move is the same as rename for S3
		gpp_rename( p, n );
	}
	
	
	
	/*
	 * rm()
	 */
	@Override
	public void gpp_rm( String p, boolean isDir ) throws GConnectionException 
	{
		try
		{
			// Normalise the key: strip any leading "/"
			String key = stripKey( p );
			
			if( !isDir ) 
			{
				// Single object delete
				s3Client.deleteObject( 
					DeleteObjectRequest.builder()
						.bucket( bucketName )
						.key( key )
						.build()
				);
			} 
			else 
			{
				// Directory delete: list all objects with this prefix and
				// delete them page by page.
				// Paginate via continuation token in case the directory holds
				// more than one page of objects.
				String prefix = key.endsWith("/") ? key : key + "/";
				String continuationToken = null;
				
				do
				{
					// No delimiter is used here, so every key under the prefix at any depth is
					// listed and deleted, including the directory marker.
					ListObjectsV2Request.Builder reqBuilder = ListObjectsV2Request.builder()
						.bucket( bucketName )
						.prefix( prefix );
					
					if( continuationToken != null ) reqBuilder.continuationToken( continuationToken );
					
					ListObjectsV2Response resp = s3Client.listObjectsV2( reqBuilder.build() );
					
					if( resp.contents() != null && !resp.contents().isEmpty() ) 
					{
						List<ObjectIdentifier> toDelete = new ArrayList<>();
						for( S3Object obj : resp.contents() ) 
						{
							toDelete.add( ObjectIdentifier.builder().key( obj.key() ).build() );
						}
						
						// One DeleteObjects call is made per page. A ListObjectsV2 page holds at
						// most 1000 keys, which is also the per-request limit of DeleteObjects.
						s3Client.deleteObjects(
							DeleteObjectsRequest.builder()
								.bucket( bucketName )
								.delete( Delete.builder().objects( toDelete ).build() )
								.build()
						);
					}
					
					continuationToken = resp.isTruncated() ? resp.nextContinuationToken() : null;
				}
				while( continuationToken != null );
			}
		}
		catch( S3Exception e ) 
		{
			throw audit( GS3ErrorMapper.mapS3( e, "delete" ) );
		}
	}
	
	
	
	/*
	 * chmod()
	 */
	@Override
	public void gpp_chmod( String p, GPermissions pmO ) throws GConnectionException 
	{
		// S3 does not support Unix-style permissions, so this is a no-op.
	}
	
	
	/*
	 * mkdir()
	 */
	@Override
	public void gpp_mkdir( String dP ) throws GConnectionException 
	{
		// "a/b" becomes the zero-byte object "a/b/", the marker that gpp_list() skips and
		// gpp_exists() finds.
		try
		{
			// Strip any leading "/"
			String key = stripKey( dP );
			
			// "Directories" in S3 are zero-byte objects with a trailing "/".
			// Add the trailing slash if the frontend path didn't include it.
			if( !key.endsWith("/") ) key = key + "/";
			
			// Declare the empty body's Content-Length of 0 explicitly.
			s3Client.putObject( 
				PutObjectRequest.builder()
					.bucket( bucketName )
					.key( key )
					.contentLength( 0L )
					.build(), 
				RequestBody.empty() 
			);
		}
		catch( S3Exception e ) 
		{
			throw audit( GS3ErrorMapper.mapS3( e, "mkdir" ) );
		}
	}
	
	
	
	/*
	 * send_command()
	 */
	@Override
	public String gpp_send_command( String c ) throws GConnectionException 
	{
		// S3 has no concept of commands
		return null;
	}
	
	
	
	/*
	 * needsCompletePathForRename()
	 */
	@Override
	public boolean gpp_needsCompletePathForRename() 
	{
		// Returning true means gpp_rename() receives full keys, which it copies and deletes by
		// key.
		return true; // S3 uses full object keys, not relative paths
	}
	
	
	
	/*
	 * prepareToTransferFile()
	 */
	@Override
	public void gpp_prepareToTransferFile( GFileItem f, int flag ) throws GConnectionException
	{
		// S3 has no transfer mode -- no-op
	}
	
	
	
	/*
	 * upload()
	 *
	 * Uses the S3 TransferManager to upload the given local file to the target
	 * S3 object key. Files larger than 100MB are split into multipart uploads.
	 * The provided srcStream is not used; it is closed before the upload
	 * begins and the TransferManager reads from localFile instead.
	 *
	 * Parameters:
	 *  - c        : target S3 object key (may start with a leading "/")
	 *  - srcStream : input stream; closed before upload begins
	 *  - localFile: the actual file on disk to upload
	 *  - l        : optional progress listener called with cumulative bytes
	 *               transferred; may be null
	 *
	 * Returns: void
	 * Throws: GConnectionException on any failure or user cancellation
	 */
	@Override
	public void gpp_upload( String c, FileInputStream srcStream, File localFile, GTransferProgressListener l ) throws GConnectionException
	{
		// Strip any leading "/" so the caller may supply keys with or without it.
		String key = stripKey( c );
		
		// Close the stream -- TransferManager opens its own handle from the File.
		try { srcStream.close(); } catch( IOException e ) { /* already closed by caller, ignore */ }


		// Integrity check for non-AWS endpoints: compute the SHA-256 digest
		// once up front and attach it as object metadata
		// (x-amz-meta-content-sha256), so a reader can verify the stored bytes.
		// On AWS the SDK's SHA-256 checksum is used instead.
		String contentSha256 = awsEndpoint ? null : sha256Hex( localFile );


		UploadFileRequest req = UploadFileRequest.builder()
			.putObjectRequest( b -> 
			{
				b.bucket( bucketName ).key( key );
				// AWS: request an SHA-256 checksum from the SDK.
				// Other endpoints: attach the precomputed digest as metadata, if any.
				if( awsEndpoint )
				{
					// On AWS the SDK computes the checksum and the server verifies it, which is
					// why contentSha256 stays null there.
					b.checksumAlgorithm( ChecksumAlgorithm.SHA256 );
				}
				else
				{
					// The SDK sends user metadata with the x-amz-meta- prefix, so this entry
					// travels as x-amz-meta-content-sha256. When the digest could not be computed
					// the upload still proceeds, without integrity metadata.
					if( contentSha256 != null ) b.metadata( Map.of( "content-sha256", contentSha256 ) );
				}
			} )
			.source( localFile.toPath() )
			.addTransferListener( progressListener( l ) )
			.build();
		
		// Set before the transfer starts so a cancel from another thread can abort multipart state
		// under this key. The finally block clears it.
		currentUploadKey = key;
		try
		{
			// The handle is published only after uploadFile() returns. A cancel that arrives
			// earlier finds currentUpload still null and cancels nothing.
			FileUpload upload = transferManager.uploadFile( req );
			
			// Publish the handle so gpp_cancelTransfer() from another
			// thread can cancel the in-flight upload.
			currentUpload = upload;
			// join() throws CompletionException wrapping the SDK failure, or CancellationException
			// when gpp_cancelTransfer() cancelled the future. Each case is handled below.
			upload.completionFuture().join();
		}
		catch( CompletionException e )
		{
			// Best-effort cleanup of any orphaned multipart-upload state
			// left on the server by the failed upload.
			abortOrphanMultipartUploads( key );
			throw audit( GS3ErrorMapper.mapS3( e, "upload" ) );
		}
		catch( CancellationException e )
		{
			// gpp_cancelTransfer() already tried to clean up the multipart
			// state; run the helper again for the same case.
			abortOrphanMultipartUploads( key );
			throw new GConnectionException( "Upload cancelled: " + key, 5 );
		}
		catch( RuntimeException e )
		{
			// Handles runtime failures other than the two caught above, such as one thrown by
			// uploadFile() before any future exists. The two catches above must stay ahead of this
			// one, since both exception types extend RuntimeException.
			abortOrphanMultipartUploads( key );
			throw audit( new GConnectionException( "Upload failed: " + key + " : " + e.getMessage(), 5 ) );
		}
		finally
		{
			// Clear transfer handles unconditionally — including on
			// CancellationException, where leaving a non-null reference
			// makes a future cancelTransfer() call attempt to cancel an
			// already-cancelled future.
			currentUpload = null;
			currentUploadKey = null;
		}
	}
	
	
	
	/*
	 * download()
	 *
	 * Uses the S3 TransferManager to download the given S3 object to the local
	 * destination file. The provided dstStream is not used; it is closed
	 * before the download begins and the TransferManager writes to localFile.
	 *
	 * Parameters:
	 *  - c        : source S3 object key (may start with a leading "/")
	 *  - dstStream: output stream; closed before download begins
	 *  - localFile: the destination file on disk to save the download to
	 *  - l        : optional progress listener called with cumulative bytes
	 *               transferred; may be null
	 *
	 * Returns: void
	 * Throws: GConnectionException on any failure or user cancellation
	 */
	@Override
	public void gpp_download( String c, FileOutputStream dstStream, File localFile, GTransferProgressListener l ) throws GConnectionException 
	{
		// Strip any leading "/"
		String key = stripKey( c );
		
		// Close the stream -- TransferManager writes directly to the File path,
		// opening its own output stream internally.
		try { dstStream.close(); } catch( IOException e ) { /* already closed by caller, ignore */ }
		
		
		DownloadFileRequest req = DownloadFileRequest.builder()
			.getObjectRequest( b -> b.bucket(bucketName).key(key) )
			.destination( localFile.toPath() )
			.addTransferListener( progressListener( l ) )
			.build();
		
		FileDownload download = transferManager.downloadFile( req );
		
		// Publish the handle for gpp_cancelTransfer() to cancel.
		currentDownload = download;
		try
		{
			download.completionFuture().join();
		}
		catch( CompletionException e )
		{
			throw audit( GS3ErrorMapper.mapS3( e, "download" ) );
		}
		catch( CancellationException e )
		{
			throw new GConnectionException( "Download cancelled: " + key, 5 );
		}
		finally
		{
			// Unconditional clear — see gpp_upload for the same rationale.
			currentDownload = null;
		}
	}
	
	
	
	/*
	 * Common helper: wraps a GTransferProgressListener into an SDK
	 * TransferListener so the host can update its UI counters from S3
	 * transfer stats. Progress is ignored if the host didn't pass a listener.
	 */
	private TransferListener progressListener( final GTransferProgressListener l ) 
	{
		return new TransferListener() 
		{
			@Override
			public void bytesTransferred( Context.BytesTransferred context ) 
			{
				// transferredBytes is a running total since the transfer began, not the size of
				// the latest chunk, and is passed on unchanged.
				if( l != null ) l.updateTransferStats( context.progressSnapshot().transferredBytes() );
			}
		};
	}
	
	
	
	/*
	 * cancelTransfer()
	 *
	 * Cancels an in-progress upload or download from another thread.
	 * Cancellation propagates through the SDK future; the corresponding
	 * gpp_upload() / gpp_download() call unblocks with a
	 * CancellationException which we wrap into a GConnectionException.
	 */
	@Override
	public void gpp_cancelTransfer() 
	{
		// Read each handle once into a local so a concurrent gpp_upload /
		// gpp_download completing on another thread can't null the field
		// between our null-check and our .cancel(true) call.
		FileUpload up = currentUpload;
		if( up != null ) 
		{
			// Cancelling makes join() in the uploading thread throw CancellationException, and
			// that thread runs its own abort pass as well. The cleanup can therefore run twice; a
			// pass that finds nothing logs nothing.
			up.completionFuture().cancel( true );
			// Best-effort: abort the incomplete multipart upload so its
			// parts don't stay on the server.
			abortOrphanMultipartUploads( currentUploadKey );
		}
		
		FileDownload dl = currentDownload;
		// Both handles are checked, so the cancel reaches whichever transfer is in flight.
		if( dl != null ) dl.completionFuture().cancel( true );
	}


	
	/**
	 * Best-effort cleanup of orphaned multipart-upload state on the
	 * server, called on every upload-failure / cancel path.
	 *
	 * <p>Lists the bucket's incomplete multipart uploads under our key
	 * as prefix and aborts every entry whose key matches our upload
	 * exactly. Uploads to other keys in the same bucket are left
	 * untouched.</p>
	 *
	 * <p>Every exception is swallowed: this is best effort and must
	 * never mask the original upload error.</p>
	 */
	void abortOrphanMultipartUploads( String key ) 
	{
		// Null arrives from gpp_cancelTransfer() when no upload key is set.
		if( key == null ) return;
		// Every exception is swallowed, including one from a closed or null client, so the
		// caller's own exception is the one that propagates.
		try 
		{
			ListMultipartUploadsResponse resp = s3Client.listMultipartUploads(
				ListMultipartUploadsRequest.builder()
					.bucket( bucketName )
					.prefix( key )
					.build()
			);
			int cleaned = 0;
			if( resp.uploads() != null ) 
			{
				for( MultipartUpload mpu : resp.uploads() ) 
				{
					// The prefix listing also returns longer keys that merely start with this one.
					// For key "a.txt" an upload to "a.txt.bak" is listed too, so only exact
					// matches are aborted.
					if( !key.equals( mpu.key() ) ) continue;
					s3Client.abortMultipartUpload(
						AbortMultipartUploadRequest.builder()
							.bucket( bucketName )
							.key( mpu.key() )
							.uploadId( mpu.uploadId() )
							.build()
					);
					cleaned++;
				}
			}
			if( cleaned > 0 ) 
			{
				logMessage( 3,
					"Aborted " + cleaned + " incomplete multipart upload(s) for " + key );
			}
		} 
		catch( Exception ignore ) 
		{
			// Best-effort; swallow everything.
		}
	}
	
	
	
	
}
