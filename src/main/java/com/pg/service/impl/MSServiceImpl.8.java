package com.pg.service.impl;

import com.google.gson.JsonElement;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Event;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.EventDeltaCollectionPage;
import com.microsoft.graph.requests.EventDeltaCollectionRequest;
import com.microsoft.graph.requests.EventDeltaCollectionRequestBuilder;
import com.microsoft.graph.serializer.AdditionalDataManager;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.pg.domain.DriveFileInfo;
import com.pg.service.MSService;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService{
	
	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);
	
	private MSUtilDao msUtilDao;
	
	private int crawlGraphCalendar(int cloudId, String userId, String userName, boolean isFullBackup, int noOfFiles, String deviceUUID, String batchId, String eventHubId, String deviceDestCollection) {
		String deltaToken = "";
		logger.debug(isFullBackup + "......calendar for...." + userName);
		if(!isFullBackup)
			deltaToken = msUtilDao.getDeltaLinkForPathAndUser("calendar", userName);
		if(StringUtils.isEmpty(deltaToken)) {
			deltaToken="";
		}
		logger.debug(deltaToken + "......calendar for1...." + userId);
		boolean isNextPageExists = false;
		try {
			OffsetDateTime startDateTime = OffsetDateTime.parse("1990-09-23T00:00:00Z");
			OffsetDateTime now = OffsetDateTime.now();
			OffsetDateTime endDateTime = now.withYear(now.getYear() + 15);
			EventDeltaCollectionPage deltaPage = null;
			do {
			    List<Option> requestOptions = new ArrayList<>();

			    if (!StringUtils.isEmpty(deltaToken)) {
			        QueryOption queryOption = new QueryOption("$deltatoken", deltaToken);
			        requestOptions.add(queryOption);

			        // Include the Prefer header
			        requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=10"));

			        // Add startDateTime and endDateTime to the request options
			        requestOptions.add(new QueryOption("startDateTime", startDateTime.toString()));
			        requestOptions.add(new QueryOption("endDateTime", endDateTime.toString()));

			        deltaPage = getGraphClient().users(userId).calendarView().delta().buildRequest(requestOptions).get();
			    } else {
			        deltaPage =
			            getGraphClient().users(userId)
			                .calendarView()
			                .delta()
			                .buildRequest(
			                    Arrays.asList(
			                        new QueryOption("startDateTime", startDateTime.toString()),
			                        new QueryOption("endDateTime", endDateTime.toString()),
			                        new HeaderOption("Prefer", "odata.maxpagesize=10")
			                    )
			                )
			                .get();
			    }
				for (Event event : deltaPage.getCurrentPage()) {
					AdditionalDataManager additionalData = event.additionalDataManager();
					boolean eventDeleted = false;
					if (additionalData.containsKey("@removed")) {
						logger.debug(".....event deleted...." + eventDeleted);
						eventDeleted = true;
					}
					// Access and print each key-value pair
					for (Map.Entry<String, JsonElement> entry : additionalData.entrySet()) {
						String key = entry.getKey();
						JsonElement value = entry.getValue();
						logger.debug("Key: " + key + ", Value: " + value.toString());
						if (key.equals("@removed") && value.toString().contains("deleted")) {
							eventDeleted = true;
						}
					}
					if(eventDeleted) {
						logger.debug("....deletedstatus....");
						try {
							BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, event.id, deviceDestCollection, deviceUUID);
							if (backUpImageold != null) {
								logger.debug("....handle deleted calendar case......"+event.id);
								BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
								msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
							}
						} catch (Exception e) {
							logger.error(".. error trying to save deleted bkp image...."+e.getMessage());

							continue;

						}
						continue;
					}
					logger.debug(".....event deleted1...." + eventDeleted);
					LocalDateTime localDateTime = LocalDateTime.parse(event.start.dateTime); 
					logger.debug(event.start.dateTime+"....datetime event....."+ event.start.timeZone);
					ZonedDateTime zonedDateTime = ZonedDateTime.of(localDateTime, ZoneId.of(event.start.timeZone));
					DateTimeFormatter yearFormatter = DateTimeFormatter.ofPattern("yyyy");
					DateTimeFormatter monthFormatter = DateTimeFormatter.ofPattern("MMM");
					DateTimeFormatter dayFormatter = DateTimeFormatter.ofPattern("dd");

					String year = zonedDateTime.format(yearFormatter);
					String month = zonedDateTime.format(monthFormatter);
					String day = zonedDateTime.format(dayFormatter);		
					OffsetDateTime offsetDateTime = event.createdDateTime;

				    if(offsetDateTime == null) {
				        continue;
				    }
					DriveFileInfo driveFileInfo = new DriveFileInfo();
					driveFileInfo.setDeviceUUID(deviceUUID);
					driveFileInfo.setBackupBatchId(batchId);
					driveFileInfo.setItemPath("Calendar/"+year+"/"+month+"/"+day);
					driveFileInfo.setItemId(event.id);
					driveFileInfo.setUserName(userName);
					driveFileInfo.setCalendar(true);
					driveFileInfo.setOperation("FILE");
					driveFileInfo.setGraphUserId(userId);
					boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
					if(itemSaved)
					noOfFiles++;

						   
				}
				while (deltaPage.getNextPage() != null) {
					deltaPage = ((EventDeltaCollectionRequestBuilder) deltaPage.getNextPage()).buildRequest().get();
					for (Event event : deltaPage.getCurrentPage()) {
						AdditionalDataManager additionalData = event.additionalDataManager();
						boolean eventDeleted = false;
						if (additionalData.containsKey("@removed")) {
							logger.debug(".....event deleted...." + eventDeleted);
							eventDeleted = true;
						}
						// Access and print each key-value pair
						for (Map.Entry<String, JsonElement> entry : additionalData.entrySet()) {
							String key = entry.getKey();
							JsonElement value = entry.getValue();
							logger.debug("Key: " + key + ", Value: " + value.toString());
							if (key.equals("@removed") && value.toString().contains("deleted")) {
								eventDeleted = true;
							}
						}
						logger.debug(".....event deleted...." + eventDeleted);
						if(eventDeleted) {
							logger.debug("....deletedstatus....");
							try {
								BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, event.id, deviceDestCollection, deviceUUID);
								if (backUpImageold != null) {
									logger.debug("....handle deleted calendar case......"+event.id);
									BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
									msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
								}
							} catch (Exception e) {
								logger.error(".. error trying to save deleted bkp image...."+e.getMessage());

								continue;

							}
							continue;
						}
						OffsetDateTime offsetDateTime = event.createdDateTime;

					    if(offsetDateTime == null) {
					        continue;
					    }
						LocalDateTime localDateTime = LocalDateTime.parse(event.start.dateTime); 
						logger.debug(event.start.dateTime+"....datetime event....."+ event.start.timeZone);
						ZonedDateTime zonedDateTime = ZonedDateTime.of(localDateTime, ZoneId.of(event.start.timeZone));

						DateTimeFormatter yearFormatter = DateTimeFormatter.ofPattern("yyyy");
						DateTimeFormatter monthFormatter = DateTimeFormatter.ofPattern("MMM");
						DateTimeFormatter dayFormatter = DateTimeFormatter.ofPattern("dd");

						String year = zonedDateTime.format(yearFormatter);
						String month = zonedDateTime.format(monthFormatter);
						String day = zonedDateTime.format(dayFormatter);	
						
						DriveFileInfo driveFileInfo = new DriveFileInfo();
						driveFileInfo.setDeviceUUID(deviceUUID);
						driveFileInfo.setBackupBatchId(batchId);
						driveFileInfo.setItemPath("Calendar/"+year+"/"+month+"/"+day);
						driveFileInfo.setItemId(event.id);
						driveFileInfo.setUserName(userName);
						driveFileInfo.setCalendar(true);
						driveFileInfo.setOperation("FILE");
						driveFileInfo.setGraphUserId(userId);
						boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
						if(itemSaved)
						noOfFiles++;

					}
				}
				String nextDeltaLink =  deltaPage.getNextPage() != null ? ((EventDeltaCollectionRequestBuilder) deltaPage.getNextPage()).getRequestUrl() : "";
				deltaToken = deltaPage.deltaLink;
				deltaToken = getDeltaToken(deltaToken);
			    logger.debug(deltaToken + ".calendar...Next Delta Link: " + nextDeltaLink);
				logger.debug("..calendar..getdeltatoken...."+deltaToken);
				EventDeltaCollectionRequestBuilder nextPage = ((EventDeltaCollectionRequestBuilder) deltaPage.getNextPage());
				msUtilDao.updateDeltaForPathAndUser("calendar", userName, deltaToken);
				if (nextPage == null || deltaToken == null) {
					break;
				}
				if(nextPage != null)
					isNextPageExists = true;
			} while (isNextPageExists);
		} catch (GraphServiceException e) {
		    e.printStackTrace();
		    logger.error("Error occurred: " + e.getMessage());
		}		
		logger.debug("...total calendar... " + noOfFiles);
		msUtilDao.updateEventHubTime(cloudId, eventHubId);	
		return noOfFiles;

	}
	
	private boolean toFilterCheck(Message message, String toVal) {
		boolean isToAllowed = true;
		List<String> toList = new ArrayList<>();
		List<Recipient> toRecipients = message.toRecipients;	
		if(!CollectionUtils.isEmpty(toRecipients)) {
			String[] torecArr = toVal.split(",");
			if (torecArr != null) {
				toList = Arrays.asList(torecArr);
			}
			for (Recipient torec : toRecipients) {
				if (!CollectionUtils.isEmpty(toList)) {
					for (String to : toList) {
						to = to.replace("*", "");
						try {
							if (torec.emailAddress.address.contains(to))
								isToAllowed = false;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return isToAllowed;
	}
	
	private boolean fromFilterCheck(Message message, String fromVal) {
		boolean isFromAllowed = true;
		
		String[] fromValArr = fromVal.split(",");
		List<String> fromList = new ArrayList<>();
		if (fromValArr != null) {
			fromList = Arrays.asList(fromValArr);
			if (!CollectionUtils.isEmpty(fromList)) {
				for (String from : fromList) {
					from = from.replace("*", "");
					try {
						if (message.from.emailAddress.address.contains(from))
							isFromAllowed = false;
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
		}
		return isFromAllowed;
	}

}
