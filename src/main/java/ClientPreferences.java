/**
 * Holds a client's configuration as one flat set of public String fields with no logic of its own.
 * The section comments group them into interface, content grid, viewer, accounts, web service,
 * content message and further settings. Every value is stored as text, including switches, counts,
 * sizes, rates and URLs, so each reader has to compare or parse it. No field has an initializer,
 * so each one is null until something assigns it, and readers must allow for that, as HttpRequest
 * does for RequireFlashOnPCMac through Session.appInfo.ClientPreferences.
 */
public class ClientPreferences{
	//MAIN INTERFACE PREFERENCES
	public String TabImageMyContent;
	public String TabImageLibrary;
	public String TabImageCatalog;
	public String NameOfManagementConsole;
	public String LabelActivated;
	public String LabelNotActivated;
	public String LabelExpired;
	public String ButtonActivate;
	public String ButtonDeactivate;
	public String ButtonDownload;
	public String ButtonExpire;
	/**
	 * Switch settings such as this one are text, not booleans; in the shown reading of such a
	 * switch, a value counts as on only when it is non-null and equals "true" ignoring case, so
	 * null, an empty string or "yes" all count as off.
	 */
	public String EnableLibrary;
	public String EnableCatalog;
	public String EnableAccounts;
	public String TabTitleMyContent;
	public String TabTitleLibrary;
	public String TabTitleRSS;
	public String TabTitleCatalog;
	public String TabTitleAccounts;
	public String EnableContentDeactivation;
	public String TabTitleInfo;
	public String TabImageInfo;
	public String DisplayClientLogo;
	public String CSSHeaderFile;
	public String ContentInstructionHtml;
	public String ContentDetailsInstructionHtml;
	public String UsersInstructionHtml;
	public String GroupsInstructionHtml;
	public String SettingsInstructionHtml;
	public String UserImportInstructionHtml;
	public String ContentHeaderText;
	public String CSSFile;
	public String HelpUrl;
	public String ContactUsUrl;
	public String LogoutUrl;	
	public String DisplayHelpLink;
	public String FAQUrl;
	public String SkipContentDetail;
	public String SimpleContentConfigurationPage;
	/**
	 * This is held as text, not as a number of seconds; the reader converts it, and that is where
	 * a missing or non-numeric value would fail.
	 */
	public String BackgroundSyncThresholdInSeconds;
	public String LibraryShowEmptyGroups;
	public String LibraryRecurseToFirstChoice;
	public String SupportName;
	public String SupportEmail;
	public String SupportPhone;
	public String LoginHelpLink;
	public String FilterViewsByGroupAccess;
	public String IdleLockTimeout;

	//CONTENT GRID AND ITEMS VIEW
	public String HorizontalThumbnailHeight;
	/**
	 * Thumbnail sizes come as height and width pairs for horizontal and vertical items, in a
	 * normal and a big variant; all eight are text and must be converted before any layout
	 * arithmetic.
	 */
	public String HorizontalThumbnailWidth;
	public String VerticalThumbnailHeight;
	public String VerticalThumbnailWidth;
	public String HorizontalBigThumbnailHeight;
	public String HorizontalBigThumbnailWidth;
	public String VerticalBigThumbnailHeight;
	public String VerticalBigThumbnailWidth;
	/**
	 * Column count and page size are text too, so a reader turning them into integers has to
	 * handle null and non-numeric values.
	 */
	public String ContentGridViewColumns;
	public String ManagementConsolePageSize;
	public String ManagementConsoleGridThumbnailWidth;
	/**
	 * Each list and query-field setting is a single string; any separator used to split it into
	 * several attributes is defined by the reader, not here.
	 */
	public String MyContentListAttributes;
	public String LibraryListAttributes;
	public String CatalogListAttributes;
	public String ContentDetailAttributes;
	public String CatalogDetailAttributes;
	public String LibraryDetailAttributes;
	public String GetContentQueryFields;
	public String SearchQueryFields;
	public String AndroidAllowPDF;
	public String HelpLinkiPhone;
	public String HelpLinkAndroid;
	public String HelpLinkPC;	
	public String WelcomeLinkiPhone;
	public String WelcomeLinkAndroid;
	
	//CONTENT VIEWER
	public String PasswordRequiredOnContentView;
	public String DetectJailbreak;
	public String BraintreeIsLive;
	public String BraintreePrivateKey;
	public String BraintreePublicKey;
	public String BraintreeMerchantID;
	public String PasswordRequiredOnAppOpen;
	/**
	 * Timeout and count settings in this section, like this one, are text that must be parsed
	 * before use.
	 */
	public String PasswordCacheTimeout;
	public String StorePasswordInMobileApps;
	public String EncryptLocalContentWithPassword;
	public String PasswordRequiredOnAppResume;
	public String EraseAllContentAfterPasswordFailures;
	public String EraseExpiredContentOnSync;	
	public String EnableRSS;	
	public String ViewerSearchQuery;
	public String ViewerErrorAccountLockedText;
	public String ViewerUsernameLabel;
	public String ViewerAccountAddTitle;
	public String ViewerAccountAddButton;
	public String DisplayContentSyncButton;
	public String EnableTelestrations;
	public String EnablePdfAnnotations;
	public String PublisherEncodeVideo;
	public String PublisherCreateContentThumbnailFromVideo;
	public String AutoSaveAnnotationsToServer;
	public String EnableAnnotationSharing;
	public String PublisherCreateContentThumbnailFromVideoAtTime;
	public String VideoPlayerPressAndHoldForRateChange;
	/**
	 * Playback rates are held as text, so parsing them as decimals is up to the reader.
	 */
	public String VideoPlayerSlowMotionRate;
	public String VideoPlayerFastMotionRate;
	public String ReturnAvailableContentOnSync;
	public String ViewerUsernamePlaceholder;
	public String PublisherEncodedVideoBitrate;
	public String PublisherCreateContentThumbnailFromPDF;
	public String VideoPlayerAutoPlayNextFile;
	public String EnableBrowserDragging;
	public String ViewerProxyUrl;

	

	//ACCOUNTS GRID
	public String UserGridViewColumns;

	//WEBSERVICE
	public String FeedbackText;
	/**
	 * These are feedback and new-account settings; the role, product and hosting IDs are plain
	 * text and are not checked against anything here.
	 */
	public String FeedbackTypes;
	public String FeedbackCollectEmail;
	public String FeedbackEmailAddresses;
	public String NewAccountRoleID;
	public String NewAccountProductID;
	public String NewAccountHostingID;
	public String NewAccountIsReseller;
	public String NewAccountIsCatalogProvider;
	public String AdminEmailLabel;

	
	
	//CONTENT CONSTANTS
	public String ValidatingLicenseText;
	/**
	 * These are download-limit and message texts for content and license checks; the limit is a
	 * String like the rest, so it must be parsed before it can be compared with a size.
	 */
	public String CellularMaxDownloadMB;
	public String CellularMaxDownloadText;
	public String DownloadingText;
	public String DownloadErrorText;
	public String InvalidCredentialsText;
	public String DeleteLicenseWithContent;
	public String ErrorContentMissing;
	public String ErrorBeforeStartDate;
	public String ErrorContentIsExpired;
	public String ErrorAfterEndDate;
	public String ErrorInvalidCredentials;
	public String ErrorNotAuthorized;
	public String ErrorTotalUserLimit;
	public String ErrorDaysAfterView;
	public String ErrorViewLimit;
	public String ErrorActivationLimit;
	public String ErrorLicenseIsExpired;
	public String ErrorConcurrentActivationLimitBeforeDownload;
	public String ErrorConcurrentActivationsContent;
	public String ErrorConcurrentActivationsUser;
	public String ErrorUserDoesNotExist;
	public String ErrorDaysAllowedOffline;
	
	
	public String EnableRatings;
	public String DisplayGroupFullPath;
	public String DisplayFileMenuInPCViewer;
	public String EnableUserPortraits;
	public String EnableGroupImages;
	public String OAuthIsEnabled;
	public String EnableUserEmails;
	public String EnableContentEmails;
	public String EnableAdminEmails;
	public String EnableWebCatalog;
	public String EnableUserNewAccountCreationEmail;
	public String EnableUserPasswordResetEmail;
	public String EnableUserEmailAddressChangeEmail;
	public String EnableUserContentLinkEmail;
	public String EnableUserGroupsChangeEmail;
	public String EnableAdminNewAccountCreationEmail;
	public String EnableAdminPasswordResetEmail;
	public String EnableAdminEmailAddressChangeEmail;
	public String ResetPasswordEnabled;
	public String EcbEncryptionEnabled;
	/**
	 * HttpRequest reads this one: when it equals "true" ignoring case and Flash is not installed,
	 * mp4 requests get a 404 instead of content.
	 */
	public String RequireFlashOnPCMac;
	public String RemoveSubGroups;
	public String AndroidHTMLVideoReload;
	public String AndroidHTMLShowBars;
	public String DistributeConcurrentActivations;
	public String SMSIsLive;
	public String UserAndGroupAnnotationsEnabled;
	public String ShowOnlyAralocInfoOnPC;
	
	/**
	 * Login attempt limits, lockout times and token duration are text, so any counter or timer
	 * built on them starts with a parse.
	 */
	public String AdminMaxLoginAttempts;
	public String AdminLockoutTime;
	public String UserMaxLoginAttempts;
	public String UserLockoutTime;
	public String TokenDurationInMinutes;
	public String AudioRecordingSampleRate;
	public String SkipContentDetailWithSingleFile;
	public String UserPortraitThumbnailWidth;
	public String UserPortraitThumbnailHeight;
	public String UserPortraitBigThumbnailWidth;
	public String UserPortraitBigThumbnailHeight;
	public String GroupImageThumbnailWidth;
	public String GroupImageThumbnailHeight;
	public String GroupImageBigThumbnailWidth;
	public String GroupImageBigThumbnailHeight;
	
	public String PublicLoginText;
	public String PublicFooterHtml;
	public String PasswordPolicy;
	public String DeleteExpiredContentOnLibrarySync;
	public String AuthenticationTokenPasswordRequired;
	public String UserAuthenticatorClass;
	public String ErrorInvalidToken;
	public String SMSSiteID;
	public String OAuthAuthorizationUrl;
	public String OAuthTokenCreationClientID;
	public String OAuthTokenCreationClientSecret;
	public String OAuthTokenValidationClientID;
	public String OAuthTokenValidationClientSecret;
	public String OAuthTokenUrl;
	public String EmailFromAddress;
	public String EmailFromDisplayName;
	public String ServerProxyUrl;
	public String ViewsXml;
	
	public String UnzippingPackageText;
	
	/**
	 * The empty constructor leaves every field null, so all values have to be assigned afterwards.
	 */
	public ClientPreferences(){}
	
	
}
