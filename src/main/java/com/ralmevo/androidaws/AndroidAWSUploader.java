/*
 * Uploads a local file to a fixed S3 bucket in eu-central-1 as a multipart upload, signing
 * requests with credentials from a Cognito caching credentials provider. InitializeClient must run
 * first. It stores the activity and callback, builds the provider, and creates the S3 client once
 * an identity id exists, either right after the refresh or later from the identity-changed
 * listener. UploadSharedRecording then starts the upload, sends the file in 5 MB parts while
 * collecting their ETags, and completes it. Any exception goes to uploadFailed, which aborts a
 * started upload and reports through the callback.
 */
package com.ralmevo.androidaws;

import android.app.Activity;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.auth.IdentityChangedListener;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.UploadPartRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AndroidAWSUploader {

    /**
     * Stays null until initializeS3ClientIfPossible sees an identity id, and every S3 call in the
     * upload path goes through it.
     */
    private AmazonS3Client s3Client;
    private CognitoCachingCredentialsProvider credentialsProvider;
    private IdentityChangedListener identityChangedListener;
    private static final String bucketName = "ralmevo-s3";
    private Region region = Region.getRegion("eu-central-1");

    private Activity CurrentActivity;
    private AndroidAWSUploaderCallback uploaderCallback;

    public void InitializeClient(Activity activity, AndroidAWSUploaderCallback callback){
        Log.d("AndroidAWSUploader", "Called InitializeClient with callback=" + callback);
        CurrentActivity = activity;
        uploaderCallback = callback;
        try {

            Log.d("AndroidAWSUploader", "Setting up CognitoCredentialsProvider...");

            // The activity serves as the Android context the provider uses for its credential
            // cache.
            credentialsProvider = new CognitoCachingCredentialsProvider(
                    CurrentActivity,
                    "YOUR_AWS_ACCOUNT_ID", // AWS Account Id,
                    "YOUR_COGNITO_IDENTITY_POOL_ID", // Cognito Pool Id,
                    null,
                    null,
                    Regions.EU_CENTRAL_1 // Region
            );

            Log.d("AndroidAWSUploader", "Setting up IdentityChangedListener...");

            // Covers the case where no identity id is known when InitializeClient finishes: once
            // Cognito assigns or changes one, the S3 client is built again for that identity.
            identityChangedListener = new IdentityChangedListener() {
                @Override
                public void identityChanged(String oldIdentityId, String newIdentityId) {
                    Log.d("AndroidAWSUploader", "identityChanged: oldIdentityId=" + oldIdentityId + ", newIdentityId=" + newIdentityId);
                    initializeS3ClientIfPossible();
                }
            };

            credentialsProvider.registerIdentityChangedListener(identityChangedListener);

            Log.d("AndroidAWSUploader", "Registered listener.");

            Log.d("AndroidAWSUploader", "Refreshing credentials...");

            // The refresh is what can make getIdentityId non-null before the check just below.
            credentialsProvider.refresh();

            Log.d("AndroidAWSUploader", "Refreshed credentials.");

            initializeS3ClientIfPossible();

        }catch (AmazonServiceException ase) {
            // Setup failures are only printed: the callback is not told, and s3Client stays null
            // unless the listener fires later.
            ase.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void initializeS3ClientIfPossible(){
        Log.d("AndroidAWSUploader", "Initializing S3 client.");
        // Check if we have mapped credentialsProvider to a Cognito identity.
        String currentIdentityId = credentialsProvider.getIdentityId();
        // Each call that finds an identity replaces the client, so a changed identity takes effect
        // for later uploads.
        if(currentIdentityId != null){
            Log.d("AndroidAWSUploader", "currentIdentityId=" + currentIdentityId);
            s3Client = new AmazonS3Client(credentialsProvider, region);
            Log.d("AndroidAWSUploader", "s3Client configured with regionName=" + s3Client.getRegionName());
        }
    }

    // Sum of the percentages of all completed parts.
    static double totalPercentage = 0;

    public void UploadSharedRecording(String fileName, final String keyName){

        Log.d("AndroidAWSUploader", "Called UploadSharedRecording");
        Log.d("AndroidAWSUploader", "fileName=" + fileName);
        Log.d("AndroidAWSUploader", "keyName=" + keyName);

        InitiateMultipartUploadResult initResponse = null;
        try {

            File file = new File(fileName);
            long contentLength = file.length();
            long partSize = 5242880L; // Set part size to 5 MB.

            // Create a list of ETag objects. You retrieve ETags for each object part uploaded,
            // then, after each individual part has been uploaded, pass the list of ETags to
            // the request to complete the upload.
            List<PartETag> partETags = new ArrayList<PartETag>();

            Log.d("AndroidAWSUploader", "Initiating upload...");

            // Initiate the multipart upload.
            InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(bucketName, keyName);
            initResponse = s3Client.initiateMultipartUpload(initRequest);

            Log.d("AndroidAWSUploader", "Uploading parts...");

            // Upload the file parts.
            long filePosition = 0;
            // Calculate the number of parts the file is going to be split into.
            double partAmount = contentLength / (double)partSize;
            // For a 12582912-byte file this is 12582912 / 5242880 = 2.4, logged as 3 parts.
            Log.d("AndroidAWSUploader", "partAmount=" + (int)Math.ceil(partAmount));
            // Reset for each upload because the field is static and shared by every instance; each
            // finished part adds 100, so after three parts it reads 300.
            totalPercentage = 0;

            int partNumber = 1;
            // Part numbers start at 1 and the loop stops once filePosition reaches or passes the
            // length. A missing or empty file has length 0, so no part is sent and completion gets
            // an empty list.
            for (; filePosition < contentLength; partNumber++) {
                // Only the last part can be shorter: in the 12582912-byte example the third part
                // is 12582912 - 10485760 = 2097152 bytes.
                final long currentPartSize = Math.min(partSize, contentLength - filePosition);

                // A new listener for each part, so its byte count and its captured currentPartSize
                // belong to that part alone.
                ProgressListener progressListener = new ProgressListener() {

                    long bytesTransferred = 0;

                    int currentPercentage = 0;

                    @Override
                    public void progressChanged(ProgressEvent progressEvent) {
                        bytesTransferred += progressEvent.getBytesTransferred();
                        // Integer percentage of this part, truncated: after 1048576 of 2097152
                        // bytes it is 50, and it is exactly 100 only when every byte of the part
                        // has been counted.
                        int percentTransferred = (int)((bytesTransferred * 100) / currentPartSize);

                        Log.d("AndroidAWSUploader", "percentTransferred=" + percentTransferred + "%, currentPartSize=" + currentPartSize + "bytes.");

                        currentPercentage = percentTransferred;

                        if (percentTransferred == 100){
                            // It should be a multiple of 100 by the end.
                            totalPercentage += currentPercentage;
                            Log.d("AndroidAWSUploader", "totalPercentage=" + totalPercentage);
                        }
                    }
                };

                // The upload id ties this part to the upload started above, while the offset and
                // size select the slice of the file to read.
                UploadPartRequest uploadRequest = new UploadPartRequest()
                        .withBucketName(bucketName)
                        .withKey(keyName)
                        .withUploadId(initResponse.getUploadId())
                        .withPartNumber(partNumber)
                        .withFileOffset(filePosition)
                        .withFile(file)
                        .withPartSize(currentPartSize);

                uploadRequest.setProgressListener(progressListener);

                Log.d("AndroidAWSUploader", "Uploading part i=" + partNumber);

                // Upload part and add response to our list.
                partETags.add(s3Client.uploadPart(uploadRequest).getPartETag());
                // Adding the full part size is enough because only the last part is short, and
                // passing the end stops the loop.
                filePosition += partSize;
            }

            // Complete the multipart upload.

            Log.d("AndroidAWSUploader", "Completing multipart upload...");
            // S3 builds the object from the ETags in partETags, which were added in part-number
            // order.
            CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(
                    bucketName,
                    keyName,
                    initResponse.getUploadId(),
                    partETags
            );

            s3Client.completeMultipartUpload(compRequest);

            Log.d("AndroidAWSUploader", "Successfully uploaded!");
            // The callback fires only after completion succeeds, and it always receives the same
            // fixed text.
            uploaderCallback.onSuccess("Hello Success");
        } catch (AmazonServiceException ase) {
            ase.printStackTrace();
            // initResponse is still null if starting the upload failed, for example when s3Client
            // was never created, so no abort is attempted.
            uploadFailed(keyName, initResponse, ase);
        } catch(Exception e) {
            e.printStackTrace();
            uploadFailed(keyName, initResponse, e);
        }
    }

    // S3 keeps the parts of an upload that is neither completed nor aborted, so a started upload is
    // aborted before the callback hears of the failure.
    private void uploadFailed(String keyName, InitiateMultipartUploadResult initResponse, Exception e){
        if (initResponse != null) {
            // An abort failure is only printed, so onError still receives the original exception.
            try {
                s3Client.abortMultipartUpload(new AbortMultipartUploadRequest(bucketName, keyName, initResponse.getUploadId()));
            } catch(Exception abortException) {
                abortException.printStackTrace();
            }
        }
        // The caller gets only the exception's toString text.
        uploaderCallback.onError(e.toString());
    }
}
