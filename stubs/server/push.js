// Stand-in for the push server that PushUtil talks to (the real server and the phone push services
// behind it are not available here): it keeps the tokens users register and records each delivery.
// Usage: node push.js PORT   (listens on 127.0.0.1, prints "listening PORT" when ready)
//   POST /register {userId, token, type}  -> {"ok":true}
//   POST /push {to, payload}              -> {"delivered":N}, one delivery per token of `to`
//   GET  /delivered                       -> [{to, token, payload}, ...]
//   GET  /tokens?userId=ID                -> [token, ...]
const http = require('http');

const tokens = new Map(); // userId -> [token]
const delivered = [];

function reply(res, status, body) {
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(body));
}

function readJson(req, callback) {
    let text = '';
    req.setEncoding('utf8');
    req.on('data', (chunk) => { text += chunk; });
    req.on('end', () => {
        try {
            callback(JSON.parse(text));
        } catch (e) {
            callback(null);
        }
    });
}

const server = http.createServer((req, res) => {
    const url = new URL(req.url, 'http://localhost');
    if (req.method === 'POST' && url.pathname === '/register') {
        readJson(req, (body) => {
            if (!body || !body.userId || !body.token) {
                return reply(res, 400, { ok: false });
            }
            const list = tokens.get(body.userId) || [];
            if (!list.includes(body.token)) {
                list.push(body.token);
            }
            tokens.set(body.userId, list);
            reply(res, 200, { ok: true });
        });
    } else if (req.method === 'POST' && url.pathname === '/push') {
        readJson(req, (body) => {
            if (!body || !body.to) {
                return reply(res, 400, { ok: false });
            }
            const list = tokens.get(body.to) || [];
            for (const token of list) {
                delivered.push({ to: body.to, token, payload: body.payload });
            }
            reply(res, 200, { delivered: list.length });
        });
    } else if (req.method === 'GET' && url.pathname === '/delivered') {
        reply(res, 200, delivered);
    } else if (req.method === 'GET' && url.pathname === '/tokens') {
        reply(res, 200, tokens.get(url.searchParams.get('userId')) || []);
    } else {
        reply(res, 404, { ok: false });
    }
});

server.listen(Number(process.argv[2]), '127.0.0.1', () => {
    console.log('listening ' + server.address().port);
});
