# A stand-in for the app's HTTP API (xAuth, the 11 sync tables, playback PUTs, media files), serving api_data.json.
"""Start: python3 stubs/api_server.py [--port N] [--data FILE] [--verbose]   (127.0.0.1 only, default port 8765)"""
import argparse, json, math, os, re, secrets, struct, sys, threading, wave, zlib
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
TABLES = ['episodes', 'chapters', 'media', 'accounts', 'playbacks', 'subscriptions',
          'extras', 'editions', 'faculty', 'artwork', 'banners']
DATE = '%Y-%m-%dT%H:%M:%S'
META = {'timeZone': 'America/Los_Angeles'}


def png(width, height, seed):
    """A solid-colour RGB PNG, the stand-in for artwork images."""
    rgb = bytes([(seed * 53) % 200 + 40, (seed * 97) % 200 + 40, (seed * 31) % 200 + 40])
    raw = b''.join(b'\x00' + rgb * width for _ in range(height))
    chunk = lambda kind, data: (struct.pack('>I', len(data)) + kind + data
                                + struct.pack('>I', zlib.crc32(kind + data)))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def artwork_png(name):
    m = re.search(r'(\d+)x(\d+)', name)
    w, h = (min(int(m.group(1)), 1024), min(int(m.group(2)), 1024)) if m else (64, 64)
    return png(max(w, 1), max(h, 1), zlib.crc32(name.encode()))


class Store:
    """The data file in memory, with the links between rows, plus issued tokens."""

    def __init__(self, path, base):
        text = open(path, encoding='utf-8').read().replace('{base}', base)
        data = json.loads(text)
        self.rows = {t: {r['id']: r for r in data.get(t, [])} for t in TABLES}
        self.tokens = {}                       # token -> (secret, account id)
        self.lock = threading.Lock()
        self.media_dir = os.path.join(HERE, 'api_media')
        for m in self.rows['media'].values():  # size and length from the real file
            f = self.media_file(m['uri'])
            if f:
                m['filesize'] = os.path.getsize(f)
                if f.endswith('.wav'):
                    with wave.open(f) as w:
                        m['duration'] = round(w.getnframes() / w.getframerate(), 3)
        for a in self.rows['artwork'].values():
            for dim in a.get('dimensions', []):
                if '/artwork-files/' in dim['uri']:
                    dim['filesize'] = len(artwork_png(dim['uri'].rsplit('/', 1)[1]))
        # Inverse links, computed from the forward ones.
        for t in ('editions', 'faculty', 'extras'):
            for r in self.rows[t].values():
                r['links'] = {'chapters' if t == 'extras' else 'media': []}
        for m in self.rows['media'].values():
            e = self.rows['editions'].get(m['links'].get('edition'))
            if e:
                e['links']['media'].append(m['id'])
            for f in m['links'].get('faculty', []):
                if f in self.rows['faculty']:
                    self.rows['faculty'][f]['links']['media'].append(m['id'])
        self.episode_of = {'chapters': {}, 'media': {}, 'artwork': {}}
        for c in self.rows['chapters'].values():
            for x in c['links'].get('extras', []):
                if x in self.rows['extras']:
                    self.rows['extras'][x]['links']['chapters'].append(c['id'])
        # Each chapter, media and artwork row takes the publish date of its (newest) episode.
        for e in sorted(self.rows['episodes'].values(), key=lambda e: e['publishDate']):
            self.episode_of['artwork'][e['links'].get('artwork')] = e
            for cid in e['links'].get('chapters', []):
                c = self.rows['chapters'][cid]
                self.episode_of['chapters'][cid] = e
                self.episode_of['artwork'][c['links'].get('artwork')] = e
                for mid in c['links'].get('media', []):
                    self.episode_of['media'][mid] = e

    def media_file(self, uri):
        if '/media-files/' not in uri:
            return None
        f = os.path.join(self.media_dir, os.path.basename(unquote(uri.split('/media-files/', 1)[1])))
        return f if os.path.isfile(f) else None

    def sign_in(self, email, password):
        for a in self.rows['accounts'].values():
            if a['email'].lower() == email.strip().lower() and a.get('_password') == password:
                token, secret = secrets.token_hex(16), secrets.token_hex(16)
                with self.lock:
                    self.tokens[token] = (secret, a['id'])
                return token, secret
        return None

    # --- reads ---
    def published(self, table, row):
        """The publish date that publishedSince/Before test: the row's own, else its episode's."""
        if table in ('episodes', 'banners'):
            return row['publishDate']
        if table == 'playbacks':
            e = self.episode_of['media'].get(row['links']['media'])
        else:
            e = self.episode_of.get(table, {}).get(row['id'])
        return e['publishDate'] if e else None

    def changed(self, table, row):
        return max(row['modifiedDate'], row.get('publishDate', '')) if table == 'episodes' else row['modifiedDate']

    def out(self, table, row, dims=None):
        """The row as the API sends it: server-only keys (leading '_') dropped, dimensions filtered."""
        r = {k: v for k, v in row.items() if not k.startswith('_')}
        if table == 'accounts':
            r['links'] = dict(r['links'], playbacks=sorted(
                p['id'] for p in self.rows['playbacks'].values() if p['links'].get('account') == row['id']))
        if table == 'artwork' and dims is not None:
            r['dimensions'] = [d for d in r['dimensions'] if d['shortname'] in dims]
        return r

    def newest_episodes(self, q):
        """Episodes newest first, after publishedSince/publishedBefore."""
        eps = sorted(self.rows['episodes'].values(), key=lambda e: e['publishDate'], reverse=True)
        if q.get('publishedSince'):
            eps = [e for e in eps if e['publishDate'] >= q['publishedSince']]
        if q.get('publishedBefore'):
            eps = [e for e in eps if e['publishDate'] < q['publishedBefore']]
        return eps

    def playbacks_for(self, account_id, q):
        rows = [p for p in self.rows['playbacks'].values() if p['links'].get('account') == account_id]
        rows = self.date_filter('playbacks', rows, q)
        if q.get('episodeLimit'):
            eps = self.newest_episodes(q)[:int(q['episodeLimit'])]
            media = {m for e in eps for c in e['links']['chapters'] for m in self.rows['chapters'][c]['links']['media']}
            rows = [p for p in rows if p['links']['media'] in media]
        return rows

    def date_filter(self, table, rows, q):
        if q.get('modifiedSince'):
            rows = [r for r in rows if self.changed(table, r) > q['modifiedSince']]
        for key, keep in (('publishedSince', lambda d, v: d >= v), ('publishedBefore', lambda d, v: d < v)):
            if q.get(key):  # rows not tied to a publish date are not date-filtered
                rows = [r for r in rows if self.published(table, r) is None or keep(self.published(table, r), q[key])]
        return rows

    def read(self, table, q, account_id):
        with self.lock:
            dims = set(q['dimensions'].split(',')) if q.get('dimensions') else None
            include = [t for t in q.get('include', '').split(',') if t]
            if table == 'playbacks':
                rows = self.playbacks_for(account_id, q)
            else:
                rows = list(self.rows[table].values())
                if table == 'accounts':
                    rows = [a for a in rows if a['id'] == account_id]
                elif table == 'subscriptions':
                    rows = [s for s in rows if s['links'].get('account') == account_id]
                rows = self.date_filter(table, rows, q)
            rows.sort(key=(lambda e: e['publishDate']) if table == 'episodes' else (lambda r: r['id']),
                      reverse=table == 'episodes')
            if q.get('limit'):
                rows = rows[:int(q['limit'])]
            result = {'meta': META, table: [self.out(table, r, dims) for r in rows]}
            if table == 'episodes' and include:
                ch = [self.rows['chapters'][c] for e in rows for c in e['links']['chapters']]
                md = [self.rows['media'][m] for c in ch for m in c['links']['media']]
                linked = {'chapters': ch, 'media': md,
                          'editions': {m['links'].get('edition') for m in md},
                          'faculty': {f for m in md for f in m['links'].get('faculty', [])},
                          'extras': {x for c in ch for x in c['links'].get('extras', [])},
                          'artwork': {r['links'].get('artwork') for r in rows + ch}}
                for t in include:
                    if t in linked:
                        got = linked[t] if isinstance(linked[t], list) else \
                            [self.rows[t][i] for i in sorted(linked[t] - {None}) if i in self.rows[t]]
                        result[t] = [self.out(t, r, dims) for r in got]
            if table == 'accounts' and rows:
                if 'subscriptions' in include:
                    sub = self.rows['subscriptions'].get(rows[0]['links'].get('subscription'))
                    result['subscriptions'] = [self.out('subscriptions', sub)] if sub else []
                if 'playbacks' in include:
                    result['playbacks'] = [self.out('playbacks', p) for p in self.playbacks_for(account_id, q)]
            return result

    def put_playback(self, account_id, media_id, form):
        row = {'id': '%d/%d' % (account_id, media_id), 'currentTime': number(form['currentTime']),
               'highPoint': number(form['highPoint']), 'modifiedDate': norm_date(form['modifiedDate']),
               'links': {'account': account_id, 'media': media_id}}
        with self.lock:
            self.rows['playbacks'][row['id']] = row
        return {'meta': META, 'playbacks': [row]}


def number(text):
    if not math.isfinite(float(text)):
        raise ValueError(text)
    return float(text)


def norm_date(text):
    return datetime.strptime(text, DATE).strftime(DATE)


class Handler(BaseHTTPRequestHandler):
    store = None
    verbose = False

    def log_message(self, fmt, *args):
        if self.verbose:
            sys.stderr.write('%s %s\n' % (self.log_date_time_string(), fmt % args))

    def send(self, code, body, ctype='application/json; charset=utf-8', headers=()):
        if isinstance(body, (dict, list)):
            body = json.dumps(body, separators=(',', ':'))
        if isinstance(body, str):
            body = body.encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def error(self, code, message):
        self.send(code, {'error': message})

    def form(self):
        n = int(self.headers.get('Content-Length') or 0)
        return {k: v[-1] for k, v in parse_qs(self.rfile.read(n).decode('utf-8'), keep_blank_values=True).items()}

    def account(self):
        """The account id of a token this server issued, read from the OAuth Authorization header."""
        auth = self.headers.get('Authorization', '')
        if not auth.startswith('OAuth'):
            return None
        params = {k: unquote(v) for k, v in re.findall(r'(\w+)\s*=\s*"?([^",]*)"?', auth[5:])}
        issued = self.store.tokens.get(params.get('oauth_token', ''))
        return issued[1] if issued else None

    def file(self, body, ctype):
        """Serves bytes with minimal single-range support."""
        size, rng = len(body), self.headers.get('Range', '')
        m = re.match(r'bytes=(\d*)-(\d*)$', rng.strip())
        if m and (m.group(1) or m.group(2)):
            a, b = m.groups()
            start, end = (int(a), min(int(b) if b else size - 1, size - 1)) if a else (max(size - int(b), 0), size - 1)
            if start >= size or start > end:
                return self.send(416, b'', ctype, [('Content-Range', 'bytes */%d' % size)])
            return self.send(206, body[start:end + 1], ctype,
                             [('Accept-Ranges', 'bytes'), ('Content-Range', 'bytes %d-%d/%d' % (start, end, size))])
        self.send(200, body, ctype, [('Accept-Ranges', 'bytes')])

    def do_GET(self):
        url = urlsplit(self.path)
        parts = [unquote(p) for p in url.path.split('/') if p]
        if len(parts) == 2 and parts[0] == 'media-files':
            f = self.store.media_file('/media-files/' + parts[1])
            if not f:
                return self.error(404, 'no such media file')
            ctype = 'audio/wav' if f.endswith('.wav') else 'application/octet-stream'
            with open(f, 'rb') as fh:
                return self.file(fh.read(), ctype)
        if len(parts) == 2 and parts[0] == 'artwork-files':
            return self.file(artwork_png(parts[1]), 'image/png')
        if parts and parts[0] == 'web':
            return self.send(200, '<html><body><h1>%s</h1></body></html>' % '/'.join(parts[1:]), 'text/html; charset=utf-8')
        if len(parts) != 1 or parts[0] not in TABLES:
            return self.error(404, 'no such table')
        account_id = self.account()
        if account_id is None:
            return self.error(401, 'missing or unknown oauth_token')
        q = {k: v[-1] for k, v in parse_qs(url.query).items()}
        try:
            for k in ('modifiedSince', 'publishedSince', 'publishedBefore'):
                if k in q:
                    q[k] = norm_date(q[k])
            for k in ('limit', 'episodeLimit'):
                if k in q and int(q[k]) < 0:
                    raise ValueError(k)
        except ValueError as e:
            return self.error(400, 'bad parameter: %s' % e)
        self.send(200, self.store.read(parts[0], q, account_id))

    do_HEAD = do_GET

    def do_POST(self):
        if urlsplit(self.path).path.rstrip('/') != '/oauth/access_token':
            return self.error(404, 'not found')
        form = self.form()
        if form.get('x_auth_mode') != 'client_auth':
            return self.error(400, 'x_auth_mode must be client_auth')
        issued = self.store.sign_in(form.get('x_auth_username', ''), form.get('x_auth_password', ''))
        if not issued:
            return self.send(200, '', 'application/x-www-form-urlencoded; charset=utf-8')
        self.send(200, 'oauth_token=%s&oauth_token_secret=%s' % issued,
                  'application/x-www-form-urlencoded; charset=utf-8')

    def do_PUT(self):
        m = re.match(r'^/playbacks/(\d+)/(\d+)/?$', urlsplit(self.path).path)
        if not m:
            return self.error(404, 'not found')
        account_id = self.account()
        if account_id is None:
            return self.error(401, 'missing or unknown oauth_token')
        if int(m.group(1)) != account_id:
            return self.error(403, 'not your account')
        if int(m.group(2)) not in self.store.rows['media']:
            return self.error(404, 'no such media')
        try:
            self.send(200, self.store.put_playback(account_id, int(m.group(2)), self.form()))
        except (KeyError, ValueError) as e:
            self.error(400, 'bad or missing field: %s' % e)


def make_server(port=8765, data=os.path.join(HERE, 'api_data.json'), verbose=False):
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    server.daemon_threads = True
    Handler.store = Store(data, 'http://127.0.0.1:%d' % server.server_address[1])
    Handler.verbose = verbose
    return server


def main(argv=None):
    p = argparse.ArgumentParser(description="Stand-in for the app's HTTP API.")
    p.add_argument('--port', type=int, default=8765, help='port on 127.0.0.1 (0 picks a free one)')
    p.add_argument('--data', default=os.path.join(HERE, 'api_data.json'), help='data file')
    p.add_argument('--verbose', action='store_true', help='log each request to stderr')
    a = p.parse_args(argv)
    server = make_server(a.port, a.data, a.verbose)
    print('api_server ready on http://127.0.0.1:%d/' % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == '__main__':
    main()
