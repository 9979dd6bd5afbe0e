// The page's script: renders the six pages and serves them through the app's interface `mminder`.
var tripTimer = null;

function storedJson(name, fallback) {
	var value = mminder.getItem(name);
	return value ? JSON.parse(value) : fallback;
}

function activeTrip() {
	return storedJson('activeTrip', null);
}

// jQuery Mobile enhances a page when it is first shown; only an enhanced widget can be refreshed
function refreshWidget(selector, widget) {
	if ($(selector).data('mobile-' + widget)) {
		$(selector)[widget]('refresh');
	}
}

function pad(number) {
	return (number < 10 ? '0' : '') + number;
}

// YYYY-MM-DD HH:MM:SS in local time, as setMMNotification reads it
function alertTimeText(date) {
	return date.getFullYear() + '-' + pad(date.getMonth() + 1) + '-' + pad(date.getDate()) + ' ' +
		pad(date.getHours()) + ':' + pad(date.getMinutes()) + ':' + pad(date.getSeconds());
}

function fillStations(line) {
	var options = '<option value="">Choose a station</option>';
	$.each(JSON.parse(mminder.getStationList(line || 'All stations')), function (i, station) {
		options += '<option value="' + station.stationCode + '">' + station.stationName + '</option>';
	});
	$('#startSelect, #endSelect').html(options);
	refreshWidget('#startSelect', 'selectmenu');
	refreshWidget('#endSelect', 'selectmenu');
}

// The line's stations from start to end in the direction of travel, each with its minutes from the start:
// timeToNextStation going up the line, timeToPreviousStation going down it
function tripLeg(rows, start, end) {
	var from = -1, to = -1, leg = [], minutes = 0;
	$.each(rows, function (i, row) {
		if (row.stationCode === start) { from = i; }
		if (row.stationCode === end) { to = i; }
	});
	if (from < 0 || to < 0) {
		return leg;
	}
	var step = from <= to ? 1 : -1;
	for (var i = from; ; i += step) {
		leg.push({ code: rows[i].stationCode, name: rows[i].stationName, minutes: minutes });
		if (i === to) {
			return leg;
		}
		minutes += parseInt(step > 0 ? rows[i].timeToNextStation : rows[i].timeToPreviousStation, 10);
	}
}

// The trip's stations and the one the rider is at by now
function tripPoints() {
	var trip = activeTrip();
	if (!trip) {
		return { start: '', end: '', current: '', line: '', leg: [] };
	}
	var leg = tripLeg(JSON.parse(mminder.getLineDetails(trip.line)), trip.start, trip.end);
	var elapsed = (Date.now() - trip.startedAt) / 60000, current = trip.start;
	$.each(leg, function (i, station) {
		if (station.minutes <= elapsed) { current = station.code; }
	});
	return { start: trip.start, end: trip.end, current: current, line: trip.line, leg: leg, trip: trip };
}

function startTrip() {
	var line = $('#lineSelect').val(), start = $('#startSelect').val(), end = $('#endSelect').val();
	if (!line) { mminder.showToast('Choose a metro line'); return; }
	if (!start) { mminder.showToast('Choose a start station'); return; }
	if (!end) { mminder.showToast('Choose an end station'); return; }
	var leg = tripLeg(JSON.parse(mminder.getTripSummaryData(line, line, start, end)), start, end);
	if (leg.length < 2) { mminder.showToast('Choose two different stations'); return; }
	var last = leg[leg.length - 1], now = Date.now(), arrival = new Date(now + last.minutes * 60000);
	var trip = { line: line, start: start, end: end, startName: leg[0].name, endName: last.name, startedAt: now,
		arrival: arrival.getTime(), alertTime: alertTimeText(arrival), message: 'Arriving at ' + last.name,
		sound: mminder.getItem('alertSound') || 'alarmclock.mp3' };
	mminder.setMMNotification(trip.alertTime, trip.message, trip.sound);
	mminder.setItem('activeTrip', JSON.stringify(trip));
	mminder.handleSystemEvent('tripStarted', start, start, end, line);
	mminder.updateInterval();
	$.mobile.changePage('#viewTrip');
}

function saveFavorite() {
	var line = $('#lineSelect').val(), start = $('#startSelect').val(), end = $('#endSelect').val();
	if (!line || !start || !end) { mminder.showToast('Choose a line, a start and an end station'); return; }
	var favorites = storedJson('favorites', []);
	favorites.push({ line: line, start: start, end: end,
		startName: $('#startSelect option:selected').text(), endName: $('#endSelect option:selected').text() });
	mminder.setItem('favorites', JSON.stringify(favorites));
	mminder.showToast('Favorite saved');
}

function loadFavorite(favorite) {
	$('#lineSelect').val(favorite.line);
	refreshWidget('#lineSelect', 'selectmenu');
	fillStations(favorite.line);
	$('#startSelect').val(favorite.start);
	$('#endSelect').val(favorite.end);
	refreshWidget('#startSelect', 'selectmenu');
	refreshWidget('#endSelect', 'selectmenu');
	$.mobile.changePage('#selectStations');
}

function minutesLeft(trip) {
	return Math.max(0, Math.ceil((trip.arrival - Date.now()) / 60000));
}

function showTripStatus(trip) {
	$('#tripStatus').text(trip.startName + ' to ' + trip.endName + ': arrives at ' + trip.alertTime.substr(11, 5) +
		', ' + minutesLeft(trip) + ' min left');
}

function showTrip() {
	var points = tripPoints(), list = $('#tripStations').empty();
	$('#cancelTrip').toggle(!!points.trip);
	if (!points.trip) {
		$('#tripStatus').text('No active trip.');
		return;
	}
	$.each(points.leg, function (i, station) {
		list.append($('<li>').text(station.name + ' (' + station.minutes + ' min)'));
	});
	refreshWidget('#tripStations', 'listview');
	showTripStatus(points.trip);
	tripTimer = setInterval(function () {
		var now = tripPoints();
		if (now.trip) {
			showTripStatus(now.trip);
		}
		mminder.handleScreenMetric('viewTrip', now.start, now.end, now.current, now.line);
	}, 30000);
}

function showAlerts() {
	var trip = activeTrip();
	$('#alertStatus').text(trip ? 'Alert at ' + trip.alertTime + ': ' + trip.message + ' (sound: ' + trip.sound + ')'
		: 'No alert is set.');
}

function showFavorites() {
	var list = $('#favoriteList').empty(), favorites = storedJson('favorites', []);
	if (!favorites.length) {
		list.append('<li>No favorites saved.</li>');
	}
	$.each(favorites, function (i, favorite) {
		list.append($('<li>').append($('<a href="#">').text(favorite.line + ': ' + favorite.startName + ' to ' +
			favorite.endName).on('click', function () { loadFavorite(favorite); return false; })));
	});
	refreshWidget('#favoriteList', 'listview');
}

function cancelTimers() {
	clearInterval(tripTimer);
	tripTimer = null;
}

function cancelActiveTrip() {
	var points = tripPoints();
	mminder.cancelTracking();
	mminder.setItem('activeTrip', '');
	mminder.handleSystemEvent('tripCancelled', points.start, points.current, points.end, points.line);
	cancelTimers();
	mminder.showToast('Trip cancelled');
	if ($.mobile.activePage && $.mobile.activePage.attr('id') === 'viewTrip') {
		showTrip();
	}
}

// jQuery Mobile 1.4.1 names the page shown only through the page events
$(document).on('pagebeforeshow', '[data-role="page"]', function () {
	var id = this.id;
	cancelTimers();
	if (id === 'viewTrip') { showTrip(); }
	if (id === 'viewAlerts') { showAlerts(); }
	if (id === 'loadFavorite') { showFavorites(); }
	if (id === 'mmSettings') {
		$('#soundSelect').val(mminder.getItem('alertSound') || 'alarmclock.mp3');
		refreshWidget('#soundSelect', 'selectmenu');
	}
});

$(document).on('pageshow', '[data-role="page"]', function () {
	var id = this.id, points = tripPoints();
	mminder.setItem('screenName', id);
	mminder.handleScreenView(id, points.start, points.end, points.current, points.line);
});

$(document).on('change', '#lineSelect', function () { fillStations($(this).val()); });
$(document).on('change', '#soundSelect', function () { mminder.setItem('alertSound', $(this).val()); });
$(document).on('click', '#startTrip', startTrip);
$(document).on('click', '#saveFavorite', saveFavorite);
$(document).on('click', '#cancelTrip', cancelActiveTrip);
$(document).on('click', '#rateApp', function () { mminder.btnRateAppOnClick(null); });
$(document).on('click', '#sendFeedback', function () { mminder.btnFeedbackOnClick(null); });

$(function () {
	mminder.mmDBOpen();
	fillStations($('#lineSelect').val());
});
